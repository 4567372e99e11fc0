/*
 * Starts the platform speech recognizer from a fragment and hands its results to a callback. The
 * hosting fragment must forward its onActivityResult calls here, since the result arrives at the
 * fragment under a fixed request code. Only a successful result with that code reaches the
 * callback, which receives the full match list first and then the top match.
 */
package com.draletro.util;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class VoiceRecognitionManager {
    /**
     * The fragment must not use this code for other activity results, or they would be taken as
     * speech results.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    private Fragment fragment;
    private RecognitionResult recognitionCallback;
 
    public VoiceRecognitionManager(Fragment fragment, RecognitionResult recognitionCallback) {
        this.fragment = fragment;
        this.recognitionCallback = recognitionCallback;
    }

    public void startVoiceRecognition(String title) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, title);
        }
        // The result returns to the fragment's onActivityResult, not to this object.
        fragment.startActivityForResult(intent,
                VOICE_RECOGNITION_REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled recognition are ignored.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {
            // Populate the wordsList with the String values the recognition
            // engine thought it heard
            ArrayList<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The list call comes first; an empty list gets no single-result call.
            recognitionCallback.onResult(matches);
            if (!matches.isEmpty()) {
                recognitionCallback.onResult(matches.get(0));
            }
        }
    }

    public interface RecognitionResult {
        void onResult(String result);
        void onResult(List<String> results);
    }
}
