/*
 * Plain data holder for a tariff: a title and id plus a nested Google block with product id,
 * currency and price, all filled through setters.
 */
package net.wellevo.lib;

public class SuperTariff {
	
	public static class Google {
		private String currency;
		private String googleProductId;
		/**
		 * Integer rather than int, so the price stays null until setPrice is called.
		 */
		private Integer price;
		
		public String getCurrency() {
			return currency;
		}
		public String getGoogleProductId() {
			return googleProductId;
		}
		public Integer getPrice() {
			return price;
		}
		
		public void setCurrency(String currency) {
			this.currency = currency;
		}
		public void setGoogleProductId(String idGoogleMarketWeb) {
			this.googleProductId = idGoogleMarketWeb;
		}
		public void setPrice(Integer price) {
			this.price = price;
		}

	}

	private String title;
	private String tariffId;
	private Google google;
	
	public Google getGoogle() {
		return google;
	}
	public String getTariffId() {
		return tariffId;
	}
	public String getTitle() {
		return title;
	}
	public void setGoogle(Google google) {
		this.google = google;
	}
	public void setTariffId(String idTariff) {
		this.tariffId = idTariff;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
