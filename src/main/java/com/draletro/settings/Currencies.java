/*
 * Lists the supported currency codes. Each constant overrides getSign to return the string
 * resource id of its symbol.
 */
package com.draletro.settings;

import com.draletro.library.R;

public enum Currencies {

    USD(){
    	int getSign(){return R.string.dollar_sign;}
    },
    EUR(){
    	int getSign(){return R.string.euro_sign;}	
    },
    GBP(){
    	int getSign(){return R.string.pound_sign;}       
    },
    RUB(){
    	int getSign(){return R.string.rouble_sign;}       
    },
    CNY(){
    	int getSign(){return R.string.yuan_sign;}       
    },
    UAH(){
    	int getSign(){return R.string.hryvna_sign;}       
    },
    BRL(){
        int getSign(){return R.string.real_sign;}
    },
    JPY(){
        int getSign(){return R.string.yen_sign;}
    },
    IDR(){
        int getSign(){return R.string.rupiah_sign;}
    },
    KRW(){
        int getSign(){return R.string.won_sign;}
    },
    THB(){
        int getSign(){return R.string.baht_sign;}
    };

    /**
     * Returns a resource id, not text; callers must resolve it through resources.
     */
    abstract int getSign();
}
