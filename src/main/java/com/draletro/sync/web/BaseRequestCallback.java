/*
 * Turns a JSON response stream into an object of the callback's type argument with Gson.
 * parseResult builds a new Gson on each call, lets a subclass add adapters through
 * registerAdapters first, then reads the target type from getCurrentType. onResult and onCancelled
 * do nothing unless overridden.
 */
package com.draletro.sync.web;

import com.cs.network.ConnectionManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class BaseRequestCallback<T> implements ConnectionManager.RequestCallback<T> {

    @Override
    public T parseResult(InputStream stream) {
        InputStreamReader isr = new InputStreamReader(stream);
        BufferedReader br = new BufferedReader(isr);
        GsonBuilder gsonBuilder = new GsonBuilder();
        registerAdapters(gsonBuilder);
        Gson gson = gsonBuilder.create();
        T entity = gson.fromJson(br, getCurrentType());
        try {
            // Closing the BufferedReader also closes the InputStreamReader and the stream passed
            // in.
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    protected void registerAdapters(GsonBuilder gsonBuilder) {
    }

    @Override
    public void onResult(T result) {
    }

    protected Type getCurrentType() {
        // Works only when this class's direct superclass is a parameterized BaseRequestCallback,
        // e.g. new BaseRequestCallback<List<Item>>() {} gives List<Item>; otherwise the cast
        // throws ClassCastException.
        ParameterizedType parameterizedType = (ParameterizedType) this.getClass().getGenericSuperclass();
        return parameterizedType.getActualTypeArguments()[0];
    }

    @Override
    public void onCancelled() {
    }
}
