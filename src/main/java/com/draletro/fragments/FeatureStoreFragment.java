/*
 * Shows a store screen with one row for each feature from Features.getAllFeatures, where each row
 * has a price button that starts a Google in-app purchase through Monetization. onActivityCreated
 * creates the Monetization object and then builds the rows, so the prices can be looked up. It
 * then registers a one-shot pre-draw listener so that updateArrows runs once text layouts exist
 * and can tell which short descriptions are cut off. containerInfos pairs each feature with its
 * row so updateArrows can revisit them. A MONEY_CHARGED event, or any price click in debug payment
 * mode, goes to savePurchasing, which marks the feature available and rebuilds the rows, or closes
 * the activity when no unavailable feature is left.
 */
package com.draletro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarovik.utils.LayoutUtils;
import com.draletro.library.R;
import com.draletro.settings.Features;
import com.draletro.statistics.ShopListStatistics;
import com.draletro.ui.ShoppingListActivity;
import com.draletro.util.ThemeUtils;

import java.util.LinkedList;
import java.util.List;

import net.wellevo.lib.Monetization;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.PaymentState;
import net.wellevo.lib.PurchaseListener;
import net.wellevo.lib.SuperTariff;

public class FeatureStoreFragment extends Fragment {
	/**
	 * Argument key naming a feature whose description should start expanded; onCreate reads it
	 * only on a fresh start, and updateArrows applies it once and then clears it.
	 */
	public static final String Param_ExpandFeatureId = "Param_ExpandFeatureId"; 

	
	private Monetization monetization;
	private LinearLayout featuresContainer;
	private String featureIdForExpand = null;
	/**
	 * Only MONEY_CHARGED is acted on, and its customData is treated as the feature id to unlock;
	 * every other payment state is ignored.
	 */
	private PurchaseListener purchaseListener = new PurchaseListener() {
		@Override
		public void onPurchaseEventReceive(PaymentMethod method, PaymentState code, String purchaseId, String customData) {
			switch (code) {
				case MONEY_CHARGED:
					savePurchasing(customData);
					break;
	
				}
		}
	};
	/**
	 * Rows built by the latest refreshFeatureContainers pass, in display order; it is cleared
	 * together with the layout's views so the two stay in step.
	 */
	private List<FeatureContainerInfo> containerInfos = new LinkedList<FeatureContainerInfo>();
	

	private class FeatureContainerInfo {
		public Features.ItemFull feature;
		public View container;
		
		public FeatureContainerInfo(Features.ItemFull feature, View container) {
			this.feature = feature;
			this.container = container;
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps this instance, with its Monetization object and listener, across activity
		// recreation.
		setRetainInstance(true);
		sendFlurryStatistics();
		if (savedInstanceState == null) {
			featureIdForExpand = getArguments().getString(Param_ExpandFeatureId);
		}
	}
	
	
	/**
	 * Only in trial mode, counts the features for which isFeatureAvaibleNotTrial returns true and
	 * reports that count as the store being opened.
	 */
	private void sendFlurryStatistics() {
		if (Features.isTrial(getActivity())) {
			int uncompletedFeatures = 0;
			for (int i = 0; i < Features.features.size(); ++i) {
				if (Features.isFeatureAvaibleNotTrial(getActivity(), Features.features.get(i).id)) {
					++uncompletedFeatures;
				}
			}
			ShopListStatistics.getInstance().featuresStatistics.openFeatureStore(uncompletedFeatures);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_feature_store, container, false);
		featuresContainer = (LinearLayout)v.findViewById(R.id.featuresContainer);

		return v;
	}
	
	/**
	 * Needs a non-null layout; a text view is expandable when its last line is ellipsized, e.g.
	 * with 3 laid-out lines it checks line index 2 for a non-zero ellipsis count.
	 */
	private boolean canExpandTextView(final TextView textView) {
		int lines = textView.getLayout().getLineCount();
		return textView.getLayout().getEllipsisCount(lines - 1) > 0;
	}
	
	private void initFeatureContainer(final Features.ItemFull feature) {
		// The full-version row uses its own layout, and moreLessDescription gives it white arrows
		// and no background change.
		boolean isFullFeature = feature.id.equals("FeatureId_FullVersion");
		final View container = LayoutUtils.loadLayout(getActivity(),( 
				isFullFeature ?
				R.layout.feature_store_full_version_item :
				R.layout.feature_store_item));
		final TextView	featureName = (TextView)container.findViewById(R.id.featureName),
		descriptionShort = (TextView)container.findViewById(R.id.descriptionShort),
		descriptionFull = (TextView)container.findViewById(R.id.descriptionFull);
		final ImageView arrow = (ImageView)container.findViewById(R.id.arrowdown);
		View layprice = container.findViewById(R.id.priceContainer);
		TextView priceView = (TextView) container.findViewById(R.id.price);


		featureName.setText(feature.title);
		descriptionShort.setText(feature.description);
		descriptionFull.setText(feature.description);
		// Both views get the same text; the full one stays hidden until moreLessDescription swaps
		// the two.
		descriptionFull.setVisibility(View.GONE);
		((ImageView) container.findViewById(R.id.featureIcon)).setImageResource(feature.iconId);

		// The price is read once, when the row is built, so it shows the not-available string
		// whenever monetization is still null at that point.
		initFeaturePrice(feature, priceView);
		layprice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				// In debug payment mode the feature is granted at once, with no payment flow.
				if (Features.isDebugPayment()) {
					savePurchasing(feature.id);
					return;
				}
				// monetization stays null if its setup threw in onActivityCreated, and then clicks
				// do nothing; only the Google in-app method is tried, and any exception it throws
				// is printed and dropped.
				if (monetization == null) return;
				try {
					if (monetization.isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN)) {
						monetization.googleInAppPay(feature.product, feature.title, feature.id, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
		// Rows for features already available outside trial are hidden but still added to the
		// layout and to containerInfos.
		if (Features.isFeatureAvaibleNotTrial(getActivity(), feature.id)) {
			container.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.VISIBLE);
		}

		// Arrows and expand handlers start off on every rebuild; updateArrows turns them on only
		// for rows whose short text is cut off.
		arrow.setVisibility(View.GONE);
		container.findViewById(R.id.featureDataContainer).setOnClickListener(null);
		arrow.setOnClickListener(null);

		containerInfos.add(new FeatureContainerInfo(feature, container));
		featuresContainer.addView(container);		
		
	}
	
	private void initFeaturePrice(Features.ItemFull feature,
			TextView priceView) {
		String priceText = getString(R.string.price_na);
		
		if (monetization != null && monetization.isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN)) {
			SuperTariff googleTariff = monetization.findTariffByGoogleId(feature.product);
			if (googleTariff == null) {
				priceText = getString(R.string.price_na);
			} else {
				// The Google price is taken as an integer in hundredths, e.g. 199 becomes 1.99 and
				// shows as the currency, a space and 1.99, while 100 shows as 1.0.
				double priceNum = googleTariff.getGoogle().getPrice().intValue() / 100.0;
				priceText = googleTariff.getGoogle().getCurrency() + " " + priceNum;
			}
		}
		priceView.setText(priceText);
	}
	
	/**
	 * Rows whose short text has a layout and is not ellipsized are skipped; a row whose layout is
	 * still null gets the arrow and handlers as if it were expandable.
	 */
	private boolean updateArrows() {
		for (FeatureContainerInfo info: containerInfos) {
			final View container = info.container;
			final Features.ItemFull feature = info.feature;
			final TextView descriptionShort = (TextView)container.findViewById(R.id.descriptionShort),
					descriptionFull = (TextView)container.findViewById(R.id.descriptionFull);
			final ImageView arrow = (ImageView)container.findViewById(R.id.arrowdown);

			if ((descriptionShort.getLayout() != null && !canExpandTextView(descriptionShort)) ) continue;

			arrow.setVisibility(View.VISIBLE);

			container.findViewById(R.id.featureDataContainer).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moreLessDescription(feature, descriptionShort, descriptionFull, arrow, container);
				}
			});
			arrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moreLessDescription(feature, descriptionShort, descriptionFull, arrow, container);
				}
			});
			// The requested feature is expanded by running the same toggle that a click would.
			if (featureIdForExpand != null &&  feature.id.equals(featureIdForExpand)) {
				moreLessDescription(feature, descriptionShort, descriptionFull, arrow, container);
			}
		}
		// Cleared after the loop so that later calls, such as the one after a purchase, don't
		// expand it again.
		featureIdForExpand = null;
		return true;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Any failure during setup is printed and swallowed, which can leave monetization null.
		try {
			monetization = new Monetization(this.purchaseListener, getActivity());
			refreshFeatureContainers();
			// Removes itself before calling updateArrows and re-registers only when that call
			// returns false, so the arrows are worked out on the first drawn frame.
			ViewTreeObserver.OnPreDrawListener viewTreeListener = new ViewTreeObserver.OnPreDrawListener() { 
				@Override
				public boolean onPreDraw() {
					featuresContainer.getViewTreeObserver().removeOnPreDrawListener(this);
					if (!updateArrows()) {
						featuresContainer.getViewTreeObserver().addOnPreDrawListener(this);
					}
					return true;
				}
			};
			featuresContainer.getViewTreeObserver().addOnPreDrawListener(viewTreeListener);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	@Override
	public void onDestroy() {
		// Stops purchase events from reaching this fragment once it is destroyed.
		if (monetization != null) {
			monetization.unregisterListener(this.purchaseListener);
		}
		super.onDestroy();
	}
	
	
	

	/**
	 * The feature is marked available first so that both hasUnavaibledFeatures and the rebuilt
	 * rows see it. updateArrows is called directly because the pre-draw listener has already
	 * removed itself.
	 */
	private void savePurchasing(String featureId) {
		
		Features.setFeatureAvailable(getActivity(), featureId, true);
		if (Features.hasUnavaibledFeatures(getActivity())) {
			refreshFeatureContainers();
			updateArrows();
		} else {
			getActivity().finish();
		}

		// The widget and full-version features also refresh widgets; the server sync runs in both
		// branches, even after finish is requested.
		if (featureId.equals("FeatureId_Widget") || featureId.equals("FeatureId_FullVersion")) {
			ShoppingListActivity.notifyWidgets(getActivity());
		}
		ShoppingListActivity.savePurchasedFeaturesToServer(getActivity());

		
	}

	private void refreshFeatureContainers() {
		featuresContainer.removeAllViews();
		containerInfos.clear();

		for (final Features.ItemFull feature: Features.getAllFeatures(getActivity())) {
			initFeatureContainer(feature);
		}
	}

	/**
	 * opened is true when the full text is showing: the call then collapses it with a drop-down
	 * arrow, and otherwise expands it with a drop-up arrow. Only rows other than the full-version
	 * row change their background, and only expanding is reported to statistics.
	 */
	private void moreLessDescription(final Features.ItemFull feature, View descriptionShort, View descriptionFull, ImageView arrow, View container) {
		boolean opened = (descriptionFull.getVisibility() == View.VISIBLE);
		boolean isFullVersionContainer = feature.id.equals("FeatureId_FullVersion");
		arrow.setImageResource(opened ?
				isFullVersionContainer ?
				R.drawable.arrow_dropdown_white : R.drawable.arrow_dropdown :
				isFullVersionContainer ?
						R.drawable.arrow_dropup_white : R.drawable.arrow_dropup
		);
		descriptionShort.setVisibility(opened ? View.VISIBLE : View.GONE);
		descriptionFull.setVisibility(opened ? View.GONE : View.VISIBLE);
		if (!isFullVersionContainer) {
			if (opened) {
				container.setBackgroundDrawable(null);
			} else {
				container.setBackgroundResource(ThemeUtils.getDrawableRes(getActivity(), R.attr.featureExpandedBackground));
			}
		}

		if (!opened) {
			ShopListStatistics.getInstance().featuresStatistics.openDescription(feature.id);
		}
		

	}


}
