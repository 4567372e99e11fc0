/*
 * Lets the user pick a received text message and returns its sender number, resolved contact name
 * and body to the caller as the activity result. It queries the SMS inbox and the MMS inbox
 * through content providers and rebuilds each MMS as a row with the same four columns. It merges
 * both sets newest first by date and shows them through a cursor adapter whose binder replaces
 * numbers with contact names. Tapping a row finishes the activity with the extras keyed by the
 * constants below.
 */
package com.draletro.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.draletro.db.Utils;
import com.draletro.library.R;
import com.draletro.statistics.Capptain;
import com.draletro.util.PhoneNameResolver;

import java.text.DateFormat;
import java.util.Date;

public class ImportSmsActivity extends ListActivity
{
	public static final String tag = "InboxActivity";
	
    /**
     * Both inbox queries sort newest first; the merge depends on that order.
     */
    public static final String SORT_ORDER = "date DESC";
    public static final String dateSmsColumnName = "date";
    public static final String phoneSmsColumnName = "address";
    public static final String bodySmsColumnName = "body";
    /**
     * Keys under which the chosen message's fields go into the result intent.
     */
    public static final String dateKey = "idate";
    public static final String bodyKey = "ibody";
    public static final String phoneKey = "iphone";
    public static final String personNameKey = "iname";
	
    protected transient Activity context;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_sms);
		context = this;
		// Must exist before the list binds, because bindView formats every row's date through it.
		dateTmp = new Date();
		
		Uri uri = Uri.parse("content://sms/inbox/");
		// The column order id, address, body, date must match the MMS matrix cursor, because the
		// merge copies rows by position 0 to 3.
		Cursor smsCursor = getContentResolver().query(uri, new String[] { "_id", phoneSmsColumnName, bodySmsColumnName, dateSmsColumnName }, null, null, SORT_ORDER);
		
		//MMS Start
		{
			// Rows are built as String arrays in the SMS column order, so every value, including
			// the date, is stored as text.
			MatrixCursor mmsCursor = new MatrixCursor( new String[] { "_id", phoneSmsColumnName, bodySmsColumnName, dateSmsColumnName });
		    Cursor curPdu = context.getContentResolver().query(Uri.parse("content://mms/inbox"), new String [] {"_id", "date"}, null, null, "date DESC");
		    
		    // With an empty MMS inbox the matrix cursor stays empty, and the merge then copies
		    // only SMS rows.
		    if(curPdu.moveToFirst())
		    {
		    	do
		    	{
			    	String[] row = new String[4];
		    		
			        String exportedId = curPdu.getString(curPdu.getColumnIndex("_id"));
			        row[0] = exportedId;
			        
			        long date_mms = curPdu.getLong(curPdu.getColumnIndex("date")) * 1000L; //MMS stores dates in seconds (and not miliseconds)
			        // Kept as text in the matrix row; MatrixCursor.getLong parses it back during
			        // the merge. For example, 5 seconds is stored as "5000".
			        row[3] = "" + date_mms;
			        
			        //find the sender's phone number (address type 137 is From)
			        Cursor curAddr = context.getContentResolver().query(Uri.parse("content://mms/"+exportedId+"/addr"), new String[] {"address"}, "type = ?", new String[] {"137"}, null);
			        // Only the first From address is used; without one the sender column is null.
			        if(curAddr.moveToFirst())
			        {
			        	String address = curAddr.getString(curAddr.getColumnIndex("address"));
			        	row[1] = address;
			        }
			        else
			        {
			        	row[1] = null;
			        }
			        // Each per-message lookup cursor is closed inside the loop so that one cursor
			        // per message does not stay open.
			        curAddr.close();
			        
			    	//find message body
			        Cursor curPart = context.getContentResolver().query(Uri.parse("content://mms/part"), new String[] {"mid", "ct", "text"}, "ct = ? AND mid = ?", new String[] {"text/plain", exportedId}, null);
			        // Only the first plain-text part becomes the body; an MMS with no text part
			        // gets a null body.
			        if(curPart.moveToFirst())
			        {
			        	String message = curPart.getString(curPart.getColumnIndex("text"));
			        	row[2] = message;
			        }
			        else
			        {
			        	row[2] = null;
			        }
			        curPart.close();

			        mmsCursor.addRow(row);
		    	}
		    	while(curPdu.moveToNext());
		    }
		    curPdu.close();
		    
		    //merge cursors
		    Cursor mergedCursor = mergeSortedCursors(smsCursor, mmsCursor);
		    smsCursor.close();
		    smsCursor = mergedCursor;
		}
		//MMS End
		
		startManagingCursor(smsCursor);
		
		// Maps the address, body and date columns to three text views. SmsViewBinder and bindView
		// then adjust what those views show.
		SmsCursorAdapter adapter = new SmsCursorAdapter(context, R.layout.sms_item, smsCursor,
				new String[] {phoneSmsColumnName, bodySmsColumnName, dateSmsColumnName },
				new int[] {R.id.phoneNumberText, R.id.bodyText, R.id.dataText});
		
		adapter.setViewBinder(new SmsViewBinder());
		
		setListAdapter(adapter);
		
		View v = findViewById(R.id.empty_view);
		ListView lv = getListView();
        lv.setFooterDividersEnabled(false);
        lv.setItemsCanFocus(true);
        lv.setEmptyView(v);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// For a cursor adapter, the item is the cursor moved to the tapped row.
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				Intent intent = new Intent();
				
				// A null row ends with RESULT_CANCELED and no data; any tap closes the activity
				// either way.
				if(c != null)
				{
					Bundle data = new Bundle();
					String phone = Utils.DatabaseUtils.getString(c, phoneSmsColumnName);
					data.putString(phoneKey, phone);
                    // The contact name is resolved again from the number rather than read from the
                    // row's view.
                    data.putString(personNameKey, PhoneNameResolver.get().getPhoneNameProvider().getName(ImportSmsActivity.this, phone));
					data.putString(bodyKey, Utils.DatabaseUtils.getString(c, bodySmsColumnName));
					intent.putExtras(data);
					setResult(RESULT_OK, intent);
				}
				else
				{
					setResult(RESULT_CANCELED, intent);
				}
				
				finish();
			}
		});
	}
	
	/**
	 * Only acts on the address column. It returns true after writing a found contact name. For
	 * other columns, or when no name is found, it returns false, and SimpleCursorAdapter writes
	 * the raw value.
	 */
	private class SmsViewBinder implements SimpleCursorAdapter.ViewBinder
	{

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex)
		{
			if( phoneSmsColumnName.equalsIgnoreCase(cursor.getColumnName(columnIndex)) )
			{
				String phone = cursor.getString(columnIndex);
                String personName = PhoneNameResolver.get().getPhoneNameProvider().getName(ImportSmsActivity.this, phone);
				if(!TextUtils.isEmpty(personName))
				{
					TextView tv = (TextView)view;
					tv.setText(personName);
					return true;
				}
			}
			return false;
		}
		
	}
	
	/**
	 * Runs the default binding first, then hides empty number and name views and replaces the date
	 * view's raw value with a short localized date.
	 */
	private class SmsCursorAdapter extends SimpleCursorAdapter
	{

		public SmsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			
			TextView number = (TextView) view.findViewById(R.id.phoneNumberText);
			TextView name = (TextView) view.findViewById(R.id.personNameText);
			// An empty address hides the number view. A number the binder replaced with a contact
			// name keeps it visible.
			number.setVisibility(TextUtils.isEmpty(number.getText()) ? View.GONE : View.VISIBLE);
	    	
    		TextView date = (TextView) view.findViewById(R.id.dataText);
    		// Overwrites the millisecond value the default binding wrote. Any failure, such as a
    		// missing date column, leaves that raw text in place.
    		try
            {
                int ixDate = cursor.getColumnIndexOrThrow("date");
                long dateMillis = cursor.getLong(ixDate);
                dateTmp.setTime(dateMillis);
                String strDate = DateFormat.getDateInstance(DateFormat.SHORT).format(dateTmp);
                date.setText(strDate);
            }
    		catch(Exception e)
    		{
    		}
    		name.setVisibility( TextUtils.isEmpty(name.getText()) ? View.GONE : View.VISIBLE);
		}
	}

	  
	/**
	 * One Date shared by all rows; bindView sets its time before every format call, so it carries
	 * no row state between rows.
	 */
	private Date dateTmp;


	//Merge two cursors into one and order elements according to date
	private Cursor mergeSortedCursors(Cursor smsCursor, Cursor mmsCursor)
	{
		// A two-way merge of two newest-first inputs: at each step the row with the later date is
		// added, and equal dates take SMS first. For example, SMS dates 9 and 4 with an MMS date
		// of 7 give 9, 7, 4. Rows are copied as strings by position, so both inputs need id,
		// address, body and date in that order.
		MatrixCursor mergedCursor = new MatrixCursor(smsCursor.getColumnNames());
		
		// moveToFirst returns false for an empty cursor. The main loop is then skipped, and only
		// the tail loop for the other side runs.
		boolean smsNotEnded = smsCursor.moveToFirst();
		boolean mmsNotEnded = mmsCursor.moveToFirst();
		
		while(smsNotEnded && mmsNotEnded)
		{
			long smsDate = smsCursor.getLong( smsCursor.getColumnIndex("date") );
			long mmsDate = mmsCursor.getLong( mmsCursor.getColumnIndex("date") );
			// A later MMS date goes first to keep the result newest first; a tie falls to SMS.
			if(smsDate < mmsDate)
			{
				//add MMS
				mergedCursor.addRow(new String[] 
						{
							mmsCursor.getString(0),
							mmsCursor.getString(1),
							mmsCursor.getString(2),
							mmsCursor.getString(3)
						});
				mmsNotEnded = mmsCursor.moveToNext();
			}
			else
			{
				//add SMS
				mergedCursor.addRow(new String[] 
						{
							smsCursor.getString(0),
							smsCursor.getString(1),
							smsCursor.getString(2),
							smsCursor.getString(3)
						});
				
				smsNotEnded = smsCursor.moveToNext();
			}
		}
		
		//Process rest of MMS
		while(!smsNotEnded && mmsNotEnded)
		{
			//add MMS
			mergedCursor.addRow(new String[] 
					{
						mmsCursor.getString(0),
						mmsCursor.getString(1),
						mmsCursor.getString(2),
						mmsCursor.getString(3)
					});
			mmsNotEnded = mmsCursor.moveToNext();
		}
		
		//Process rest of SMS
		while(!mmsNotEnded && smsNotEnded)
		{
			//add SMS
			mergedCursor.addRow(new String[] 
					{
						smsCursor.getString(0),
						smsCursor.getString(1),
						smsCursor.getString(2),
						smsCursor.getString(3)
					});
			
			smsNotEnded = smsCursor.moveToNext();
		}
		
		return mergedCursor;
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Opens an analytics session named IMPORT_SMS_SCREEN, which onPause closes.
        Capptain.startActivity(this, "IMPORT_SMS_SCREEN");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Capptain.endActivity(this);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Records the leave time in AppStartHelper so that a later start check can measure how
        // long the user was away.
        AppStartHelper.onUserLeaveHint(this);
    }
}
