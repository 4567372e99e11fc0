/*
 * Shows a screen for sharing one shopping list with other people by email. Users type addresses
 * into an autocomplete field, and each accepted address is added to a list of new recipients shown
 * above the addresses the server says already have the list. Pressing send adds the typed address,
 * then forces a full sync in the background. After the sync it re-reads the list's sync id and
 * sends the new addresses to the server in one request. The `emails` and `alreadyShared`
 * collections are the shared state that validation, the 20-address cap and the rendered list all
 * read.
 */
package com.draletro.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarovik.utils.LayoutUtils;
import com.draletro.db.DatabaseAccessor;
import com.draletro.library.R;
import com.draletro.settings.UserAccountManager;
import com.draletro.statistics.Capptain;
import com.draletro.statistics.ShopListStatistics;
import com.draletro.sync.SyncLogic;
import com.draletro.sync.web.BaseRequestCallback;
import com.draletro.sync.web.ListHttpUtils;
import com.draletro.sync.web.entities.ListUsersEntity;
import com.draletro.sync.web.entities.ShareListEntity;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;

public class ShareListFragment extends Fragment {
    
    /**
     * Addresses added in this session, kept lowercased and trimmed. `isEmailValid` keeps
     * duplicates out, and only these can be removed from the screen or sent.
     */
    private ArrayList<String> emails = new ArrayList<String>();
    /**
     * Addresses the server reports as already sharing the list, lowercased. As a `TreeSet` it has
     * no duplicates and iterates in sorted order, so they render alphabetically.
     */
    private Set<String> alreadyShared = new TreeSet<String>();
    
    private Context context;
    private AutoCompleteTextView emailView;
    private View shareBtn;
    private View progressContainer;
    private LinearLayout shareToView;
    private ScrollView scrollView;
    
    private AutocompleteAdapter autocompleteAdapter;
    
    private long listSyncId;
    private long listId;
    
    /**
     * Cap on the combined count of `alreadyShared` and `emails`, checked in `addEmail`.
     */
    public static int MAX_SHARING_CAPACITY = 20;
    public static final int AUTOCOMPLETE_THRESHOLD = 0;
    private String thisAccountEmail;
    
    //************************* Init *************************
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps `emails`, `alreadyShared` and the ids across configuration
        // changes, while `onCreateView` rebuilds the views.
        this.setRetainInstance(true);
        // Stays null for an unauthenticated user, which makes `isEmailValid` skip the
        // can't-share-to-yourself check.
        thisAccountEmail = UserAccountManager.isUserAuthenticated(this.getActivity()) ? UserAccountManager.getUserName(this.getActivity()) : null;
        listId = getArguments().getLong("list_id");
        // Resolves the local list id from the arguments to the server-side sync id used by every
        // web call here.
        listSyncId = DatabaseAccessor.getListSyncIdById(getActivity(), listId);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        ViewGroup mainView = (ViewGroup)inflater.inflate(R.layout.frag_share_list, container, false);
        
        emailView = (AutoCompleteTextView)mainView.findViewById(R.id.email);
        progressContainer = mainView.findViewById(R.id.progressContainer);
        shareBtn = mainView.findViewById(R.id.sendBtn);
        enableShareBtn(true);
        shareBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                // Sharing is refused only when the field holds nothing valid and no address is
                // queued. A bad entry next to queued addresses still shows its error, but the
                // queued ones are sent.
                if(!isEmailValid() && emails.isEmpty())
                {
                    enableShareBtn(true);
                }
                else
                {
                    // Swaps the button for the progress view so a second tap can't start another
                    // sync while this one runs.
                    enableShareBtn(false);
                    addEmail();    
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailView.getWindowToken(), 0);
                    // The list must be synced before sharing, so the share request is issued from
                    // `SyncBeforeShare.onPostExecute` rather than here.
                    new SyncBeforeShare().execute();
                }
            }
        });
        
        shareToView = (LinearLayout)mainView.findViewById(R.id.share_to_emails_view);
        scrollView = (ScrollView)mainView.findViewById(R.id.share_to_emails_scroll);
        
        // Queues the typed address without sending anything.
        mainView.findViewById(R.id.add_item).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addEmail();
            }
        });
        
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        // Kept for the sync and share callbacks, which may run after the screen is left.
        context = getActivity();
        retrieveAlreadySharedEmails();
        // Android applies 1 for thresholds below 1, so suggestions appear after the first
        // character.
        emailView.setThreshold(AUTOCOMPLETE_THRESHOLD);
        initAutocompleteData();
    }
    
    private void initAutocompleteData()
    {
        autocompleteAdapter = new AutocompleteAdapter(getActivity(), "", AutocompleteAdapter.EMAILS_ADAPTER);
        emailView.setAdapter(autocompleteAdapter);
    }
    
    //************************* util *************************

    private void enableShareBtn(boolean enable)
    {
        // true means idle (button shown, progress hidden); false means busy.
        progressContainer.setVisibility(enable ? View.GONE : View.VISIBLE);
        shareBtn.setVisibility(enable ? View.VISIBLE : View.GONE);
    }
    
    private boolean isEmailValid()
    {
        boolean isValid = false;
        emailView.setError(null);
        String email = emailView.getText().toString().trim().toLowerCase();
        if (!TextUtils.isEmpty(email))
        {
            // The checks run in order and only the first failing one sets an error. Empty text
            // returns false with no error shown.
            if(alreadyShared.contains(email) || emails.contains(email))
            {
                emailView.setError(getString(R.string.already_entered_email));
                emailView.requestFocus();
            }
            else if(!TextUtils.isEmpty(thisAccountEmail) && email.equals(thisAccountEmail))
            {
                // Compared exactly against the lowercased input.
                emailView.setError(getString(R.string.hint_cant_share_to_yourself));
                emailView.requestFocus();
            }
            else if (!email.matches(".+@.+\\..+"))
            {
                emailView.setError(getString(R.string.hint_auth_wrong_email));
                emailView.requestFocus();
            }
            else
            {
                isValid = true;
            }
        }
        return isValid;
    }
    
    private void addEmail()
    {
        if(isEmailValid())
        {
            String email = emailView.getText().toString().trim().toLowerCase();
            if (!TextUtils.isEmpty(email))
            {
                // Counts existing and new recipients together. With 15 already shared and 5
                // queued, the total is 20, so a 21st address is rejected here.
                if(alreadyShared.size() + emails.size() >= MAX_SHARING_CAPACITY)
                {
                    emailView.setError(getString(R.string.max_twenty_emails));
                }
                else
                {
                    emails.add(email);
                    // Records the address so later autocomplete suggestions can offer it.
                    DatabaseAccessor.insertUsedEmail(getActivity(), email);
                    formEmailListView();
                    emailView.setText("");    
                }
            }
        }
    }
    
    private void retrieveAlreadySharedEmails()
    {
        // Asynchronous request. If it fails, the error is only printed, `alreadyShared` stays
        // empty, and the cap and duplicate checks then see only new addresses.
        ListHttpUtils.getListUsers(getActivity(), UserAccountManager.
                getToken(getActivity()), listSyncId, new BaseRequestCallback<ListUsersEntity>() {

                @Override
                public void onError(Throwable error) {
                    error.printStackTrace();
                }

                @Override
                public void onResult(ListUsersEntity result) {
                    if(result.getErrorCode() == 0) {
                        if(result.getUsers() != null) {
                            String email;
                            for(String user: result.getUsers()) {
                                // Lowercasing server names keeps them comparable with the
                                // normalised input in `isEmailValid`.
                                email = user.trim().toLowerCase();
                                alreadyShared.add(email);
                            }
                        }
                        formEmailListView();
                    }
                }
            });
    }
    
    private void formEmailListView()
    {
        // The list is always rebuilt from scratch from both collections, so callers only change
        // the collections and then call this.
        shareToView.removeAllViews();
        if(emails.isEmpty() && alreadyShared.isEmpty())
        {
            if(shareToView.getVisibility() == View.VISIBLE)
            {
                shareToView.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
            }
        }
        else
        {
            View entryItemView = null;
            // New addresses come first, with delete buttons. Already-shared ones follow,
            // read-only.
            for(final String email: emails)
            {
                entryItemView = createEmailEntryItem(shareToView.getContext(), email, true);
                shareToView.addView(entryItemView);
            }
            for(final String email: alreadyShared)
            {
                // Each rebuild re-records every already-shared address for autocomplete.
                DatabaseAccessor.insertUsedEmail(getActivity(), email);
                entryItemView = createEmailEntryItem(shareToView.getContext(), email, false);
                shareToView.addView(entryItemView);
            }
            if(entryItemView != null)
            {
                // Hides the divider under whichever row was added last.
                entryItemView.findViewById(R.id.line).setVisibility(View.GONE);
            }
            if(shareToView.getVisibility() == View.GONE)
            {
                shareToView.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private View createEmailEntryItem(Context context, String email, boolean isNew)
    {
        final View item = LayoutUtils.loadLayout(context, R.layout.item_shared_to_email);
        ((TextView)item.findViewById(R.id.email)).setText(email);
        if(isNew)
        {
            ((ImageView)item.findViewById(R.id.delete)).setVisibility(View.VISIBLE);
            ((ImageView)item.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by the displayed text, which is exactly the stored lowercased
                    // string, then redraws.
                    emails.remove(((TextView)item.findViewById(R.id.email)).getText().toString());
                    formEmailListView();
                }
            });
        }
        else
        {
            ((ImageView)item.findViewById(R.id.delete)).setVisibility(View.GONE);
        }
        return item;
    }
    
    //************************* shareList *************************
    
    private void shareList()
    {
        // Can happen when the only entry on send was invalid and nothing else was queued.
        if(emails.isEmpty())
        {
            enableShareBtn(true);
        }
        else
        {
            String token = UserAccountManager.getToken(context);
            JSONArray users = new JSONArray();
            for(String email: emails)
            {
                users.put(email);
            }
            // Sends only the new addresses as a JSON array of strings. Already-shared ones are
            // never resent.
            ListHttpUtils.shareList(context, token, 
                    listSyncId, users, new BaseRequestCallback<ShareListEntity>() {

                @Override
                public void onError(Throwable error) {
                    Toast.makeText(context, R.string.hint_send_list_failed, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResult(ShareListEntity result) {
                    if(result.getErrorCode() == 0) {
                        showShareListResults(result);
                    } else {
                        // A server-side error code gets the same failure toast as a transport
                        // error.
                        onError(new Throwable(result.getErrorMessage()));
                    }
                }
            });
            
            // Finishes the activity right after issuing the request, without waiting for its
            // callback; an activity already left needs no finish.
            if(this.getActivity() != null)
                this.getActivity().finish();
        }
    }
    
    private void showShareListResults(ShareListEntity response)
    {
        enableShareBtn(true);
        boolean sendFailed = false;
        
        ArrayList<String> failedEmails = new ArrayList<String>();
        // Looks up each sent address in the per-address result map the server returned.
        for(String email : emails)
        {
            if(!response.getItems().get(email))
            {
                sendFailed = true;
                failedEmails.add(email);
            }
        }
        if(sendFailed)
        {
            // If every address failed, only the failure toast is shown and no share statistic is
            // recorded.
            if(emails.size() == failedEmails.size())
            {
                Toast.makeText(context, R.string.hint_send_list_failed, Toast.LENGTH_SHORT).show();
            }
            else
            {
                ShopListStatistics.getInstance().shopListStatistics.shareList();
                Capptain.event(ShareListFragment.this.getActivity(),"APP_SHARE");
                Toast.makeText(context, context.getString(R.string.hint_send_list_ok_and_failed, 
                        failedEmails.toString().substring(1, failedEmails.toString().length()-1)), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            ShopListStatistics.getInstance().shopListStatistics.shareList();
            Capptain.event(ShareListFragment.this.getActivity(),"APP_SHARE");
            Toast.makeText(context, R.string.hint_send_list_ok, Toast.LENGTH_SHORT).show();
        }
        
    }
    
    /**
     * Runs `SyncLogic.forceSyncListsAndCosts` off the main thread. `onPostExecute` then runs on
     * the UI thread and either continues to `shareList` or restores the button.
     */
    private class SyncBeforeShare extends AsyncTask<Object, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Object... params) {
            return SyncLogic.forceSyncListsAndCosts(context);
        }
        
        @Override
        protected void onPostExecute(Boolean result) 
        {
            if(result)
            {
                // Re-reads the sync id so the request uses the value stored by the forced sync.
                listSyncId = DatabaseAccessor.getListSyncIdById(context, listId);
                shareList();
            }
            else
            {
                // The activity may be gone by the time the sync finishes, so the toast is shown
                // only while it is still alive.
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), R.string.hint_send_list_failed, Toast.LENGTH_SHORT).show();
                }
                enableShareBtn(true);
            }
        }
    }
}
