/*
 * Holds one shared instance whose provider is created on first request and then reused on later
 * calls.
 */
package com.draletro.util;

public class PhoneNameResolver {

    private static PhoneNameResolver resolver = new PhoneNameResolver();
    
    public static PhoneNameResolver get() {
        return resolver;
    }
    
    private PhoneNameProvider provider;
    
    public PhoneNameProvider getPhoneNameProvider() {
        if (provider == null) {
            provider = new NewPhoneNameProvider();
        }
        return provider;
    }
}
