/*
 * Lets the user choose what to report on and how to send it, then sends the report off the UI
 * thread while a progress section is shown. The intent's mode extra picks a layout, stencil or log
 * report. In layout mode the type extra picks which date section is visible, and changing the type
 * spinner rewrites that extra and rebuilds the form through updateUI. Pressing send copies the
 * chosen layout and method into fields, starts a thread that runs sendReport, and sets mSending so
 * updateUI swaps in the progress section. mSending survives recreation through the saved bundle,
 * and the static sCurrent lets the thread finish whichever instance is on screen when it ends.
 */
package com.selsabex.selsabex;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.selsabex.selsabex.log.PrintLog;
import com.selsabex.selsabex.notifications.NotifyManager;
import com.selsabex.selsabex.provider.DatabaseProvider;
import com.selsabex.selsabex.report.Report;
import com.selsabex.selsabex.stencil.Stencil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReportDialogActivity extends Activity
{
	public static final String EXTRA_REPORT_MODE = "report_mode";
	public static final String EXTRA_REPORT_TYPE = "report_type";
	public static final String EXTRA_URI = "uri";
	
	/**
	 * Values of the mode extra; an unknown value sets no title in updateUI and makes sendReport
	 * send nothing.
	 */
	public static final int MODE_LAYOUT = 0;
	public static final int MODE_STENCIL = 1;
	public static final int MODE_LOG = 2;
	
	/**
	 * Values of the type extra, also used directly as positions in the report type spinner:
	 * picking position 2 stores TYPE_MONTHLY in the intent.
	 */
	public static final int TYPE_DAILY = 0;
	public static final int TYPE_WEEKLY = 1;
	public static final int TYPE_MONTHLY = 2;
	public static final int TYPE_YEARLY = 3;
	public static final int TYPE_RANGE = 4;
	
	private static final String KEY_SENDING = "sending";
	
	/**
	 * Ids for showDialog; the start date dialog serves the day, week and range-from buttons, and
	 * the end dialog serves only range-to.
	 */
	private static final int DATE_DIALOG_ID = 0;
	private static final int DATE_DIALOG_ID_END = 1;
	
	private int mReportMode;
	private int mReportType;
	/**
	 * Position selected in the method spinner when send is pressed, handed to each Report
	 * constructor.
	 */
	private int mReportMethod;
	
	/**
	 * Start date as year, 0-based month and day; the End fields hold the end of a range. updateUI
	 * resets all six to today on every call made while not sending.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mYearEnd;
	private int mMonthEnd;
	private int mDayEnd;
	
	/**
	 * Item shown in the layout spinner when send was pressed; the select-all label at position 0
	 * is passed on as it is.
	 */
	private String mLayout;
	
	private volatile boolean mSending;
	
	/**
	 * The instance on screen. The sending thread finishes this one, so a screen recreated while
	 * sending closes too.
	 */
	private static volatile ReportDialogActivity sCurrent;
	
	@Override
	public void onCreate(Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.report);
		sCurrent = this;
		
		// Only a saved bundle can turn this on at start, so a screen recreated mid-send shows
		// progress and skips the layout query.
		mSending = _savedInstanceState != null &&
			_savedInstanceState.getBoolean(KEY_SENDING);
		
		if (!mSending)
			updateLayoutList();
		updateUI();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle _outState)
	{
		super.onSaveInstanceState(_outState);
		// Keeps the sending state so a recreated screen doesn't show the form again while the
		// thread still runs.
		_outState.putBoolean(KEY_SENDING, mSending);
	}
	
	@Override
	public boolean onKeyDown(int _keyCode, KeyEvent _event)
	{
		// Back is swallowed while sending, so the screen only closes through finish() in the
		// sending thread, which reaches a recreated screen through sCurrent.
		if (_keyCode == KeyEvent.KEYCODE_BACK && mSending)
			return true;
		return super.onKeyDown(_keyCode, _event);
	}
	
	@Override
	protected Dialog onCreateDialog(int _id)
	{
		// The Activity keeps the dialog built for each id and reuses it on later showDialog calls,
		// so the dates passed here only seed its first opening.
		switch (_id)
		{
			case DATE_DIALOG_ID:
			{
				return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			}
			case DATE_DIALOG_ID_END:
			{
				return new DatePickerDialog(this, mDateEndSetListener, mYearEnd, mMonthEnd, mDayEnd);
			}	
		}
		return null;
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker _view, int _year, int _monthOfYear, int _dayOfMonth)
		{
			mYear = _year;
			mMonth = _monthOfYear;
			mDay = _dayOfMonth;
			// Refreshes every date button and the month and year spinners from the new values.
			updateDate();
		}
	};
	
	private DatePickerDialog.OnDateSetListener mDateEndSetListener =
			new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker _view, int _year, int _monthOfYear, int _dayOfMonth)
		{
			mYearEnd = _year;
			mMonthEnd = _monthOfYear;
			mDayEnd = _dayOfMonth;
			updateDate();
		}
	};
	
	@SuppressWarnings("deprecation")
	private void updateDate()
	{
		// The deprecated Date constructor takes years since 1900 and a 0-based month: year 2024,
		// month 2, day 5 gives 2024-03-05.
		Date date = new Date(mYear-1900, mMonth, mDay, 0, 0);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		
		Spinner monthView = findViewById(R.id.report_month);
		monthView.setSelection(mMonth);
		Spinner yearView = findViewById(R.id.report_year);
		// Year spinner positions start at 2011, so 2024 selects position 13; the year listener
		// adds 2011 back.
		yearView.setSelection(mYear - 2011);
		((Button)findViewById(R.id.report_day)).setText(sdf.format(date));
		((Button)findViewById(R.id.report_week)).setText(sdf.format(date));
		((Button)findViewById(R.id.report_range_from)).setText(sdf.format(date));
		Date dateEnd = new Date(mYearEnd-1900, mMonthEnd, mDayEnd, 0, 0);
		((Button)findViewById(R.id.report_range_to)).setText(sdf.format(dateEnd));
	}
	
	private void updateLayoutList()
	{
		Spinner aSpinner = findViewById(R.id.report_layout);
		List<String> values = new ArrayList<String>();
		// Position 0 is the select-all label; the names read from the log table follow, sorted by
		// name.
		values.add(getString(R.string.report_select_all));
		Cursor aCursor = getContentResolver().query(DatabaseProvider.LogColumns.CONTENT_URI, new String[] { "name" }, "name NOT NULL) GROUP BY (name", null, "name");
		String aValue = null;
		// An empty result leaves only the select-all entry.
		if (aCursor.moveToFirst())
		{
			do
			{
				aValue = aCursor.getString(aCursor.getColumnIndex("name"));
				values.add(aValue);
			}
			while (aCursor.moveToNext());
		}
		aCursor.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		aSpinner.setAdapter(adapter);
	}
	
	private void updateUI()
	{
		if (mSending)
		{
			findViewById(R.id.section_report).setVisibility(View.GONE);
			findViewById(R.id.section_progress).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.title)).setText(R.string.title_sending_report);
		}
		else
		{
			// Each non-sending call, including the one a type change triggers, resets both dates
			// to today.
			Calendar calendar = Calendar.getInstance();
			mYear = calendar.get(Calendar.YEAR);
			mMonth = calendar.get(Calendar.MONTH);
			mDay = calendar.get(Calendar.DAY_OF_MONTH);
			mYearEnd = mYear;
			mMonthEnd = mMonth;
			mDayEnd = mDay;
			
			// Read from the intent on every call, so the type spinner changes the type by
			// rewriting the extra.
			mReportMode = getIntent().getIntExtra(EXTRA_REPORT_MODE, MODE_LAYOUT);
			mReportType = getIntent().getIntExtra(EXTRA_REPORT_TYPE, TYPE_DAILY);
			
			findViewById(R.id.section_report).setVisibility(View.VISIBLE);
			findViewById(R.id.section_progress).setVisibility(View.GONE);
			findViewById(R.id.section_report_type).setVisibility(View.GONE);
			findViewById(R.id.section_report_id).setVisibility(View.GONE);
			findViewById(R.id.section_report_layout).setVisibility(View.GONE);
			findViewById(R.id.section_report_layout).setVisibility(View.GONE);
			findViewById(R.id.section_report_daily).setVisibility(View.GONE);
			findViewById(R.id.section_report_weekly).setVisibility(View.GONE);
			findViewById(R.id.section_report_monthly).setVisibility(View.GONE);
			findViewById(R.id.section_report_yearly).setVisibility(View.GONE);
			findViewById(R.id.section_report_range_from).setVisibility(View.GONE);
			findViewById(R.id.section_report_range_to).setVisibility(View.GONE);
			
			// Stencil and log modes show only the id of the item the uri extra points to; the type
			// and date sections stay hidden.
			if (mReportMode == MODE_STENCIL)
			{
				((TextView)findViewById(R.id.title)).setText(R.string.title_stencil_report);
				Uri aUri = Uri.parse(getIntent().getStringExtra(EXTRA_URI));
				Stencil aStencil = Stencil.fromUri(this, aUri);
				((TextView)findViewById(R.id.report_id)).setText(String.valueOf(aStencil.getId()));
				findViewById(R.id.section_report_id).setVisibility(View.VISIBLE);
			}
			
			if (mReportMode == MODE_LOG)
			{
				((TextView)findViewById(R.id.title)).setText(R.string.title_log_report);
				Uri aUri = Uri.parse(getIntent().getStringExtra(EXTRA_URI));
				PrintLog aLog = PrintLog.fromUri(this, aUri);
				((TextView)findViewById(R.id.report_id)).setText(String.valueOf(aLog.getId()));
				findViewById(R.id.section_report_id).setVisibility(View.VISIBLE);
			}
			
			if (mReportMode == MODE_LAYOUT)
			{
				((TextView)findViewById(R.id.title)).setText(R.string.title_layout_report);
				
				findViewById(R.id.section_report_type).setVisibility(View.VISIBLE);
				findViewById(R.id.section_report_layout).setVisibility(View.VISIBLE);
				// Each known type shows its own section; the range type shows both from and to.
				findViewById(R.id.section_report_daily).setVisibility(mReportType==TYPE_DAILY?View.VISIBLE:View.GONE);
				findViewById(R.id.section_report_weekly).setVisibility(mReportType==TYPE_WEEKLY?View.VISIBLE:View.GONE);
				findViewById(R.id.section_report_monthly).setVisibility(mReportType==TYPE_MONTHLY?View.VISIBLE:View.GONE);
				findViewById(R.id.section_report_yearly).setVisibility(mReportType==TYPE_YEARLY?View.VISIBLE:View.GONE);
				findViewById(R.id.section_report_range_from).setVisibility(mReportType==TYPE_RANGE?View.VISIBLE:View.GONE);
				findViewById(R.id.section_report_range_to).setVisibility(mReportType==TYPE_RANGE?View.VISIBLE:View.GONE);
				
			}
			
			// Shows the type from the intent, so the spinner's first selection event keeps it.
			((Spinner)findViewById(R.id.report_type)).setSelection(mReportType, false);
			((Spinner)findViewById(R.id.report_type)).setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> _parent, View _view, int _position, long _id)
				{
					// Storing the position as the type extra makes updateUI read it back as
					// mReportType.
					getIntent().putExtra(EXTRA_REPORT_TYPE, _position);
					updateUI();
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> _parent)
				{
					/* NOP */
				}
			});
			
			findViewById(R.id.report_day).setOnClickListener(new View.OnClickListener()
			{
				/** {@inheritDoc} **/
				@Override
				public void onClick(View _v)
				{
					showDialog(DATE_DIALOG_ID);
				}
			});
			
			findViewById(R.id.report_week).setOnClickListener(new View.OnClickListener()
			{
				/** {@inheritDoc} **/
				@Override
				public void onClick(View _v)
				{
					showDialog(DATE_DIALOG_ID);
				}
			});
			
			((Spinner)findViewById(R.id.report_month)).setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> _parent, View _view, int _position, long _id)
				{
					// Position equals the 0-based month, the same scale updateDate uses to select
					// it.
					mMonth = _position;
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> _parent)
				{
					/* NOP */
				}
			});
			
			((Spinner)findViewById(R.id.report_year)).setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> _parent, View _view, int _position, long _id)
				{
					// Inverse of the offset in updateDate: position 13 gives 2024.
					mYear = _position + 2011;
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> _parent)
				{
					/* NOP */
				}
			});
			
			findViewById(R.id.report_range_from).setOnClickListener(new View.OnClickListener()
			{
				/** {@inheritDoc} **/
				@Override
				public void onClick(View _v)
				{
					showDialog(DATE_DIALOG_ID);
				}
			});
			
			findViewById(R.id.report_range_to).setOnClickListener(new View.OnClickListener()
			{
				/** {@inheritDoc} **/
				@Override
				public void onClick(View _v)
				{
					showDialog(DATE_DIALOG_ID_END);
				}
			});
			
			findViewById(R.id.send).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View _v)
				{
					// Read here on the UI thread; the sending thread only reads these fields
					// afterwards.
					mLayout = (String)((Spinner)findViewById(R.id.report_layout)).getSelectedItem();
					mReportMethod = ((Spinner)findViewById(R.id.report_method)).getSelectedItemPosition();
					send();
				}
			});
			
			// Pushes today's dates into the buttons and spinners.
			updateDate();
		}
	}
	
	/**
	 * The thread calls finish() whether the report succeeds or throws; exceptions are printed and
	 * shown as an error.
	 */
	protected void send()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{    	
				try
				{
					sendReport();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					NotifyManager.notifyForError(ex.toString(), true);
				}
				finally
				{
					// Finishes the instance on screen at this point, which may be a recreated one
					// rather than the instance that started the thread.
					sCurrent.finish();
				}
			}
		};
		
		// The thread starts before mSending is set; updateUI then hides the form and shows
		// progress.
		Thread t = new Thread(r);
		t.start();
		
		mSending = true;
		updateUI();
	}
	
	/**
	 * Send report with appropriate method.
	 */
	public void sendReport()
	{
		// Send report according to mode
		String res = "0";
		// A result of "0" means success, and any other string is shown as an error; an unknown
		// mode sends nothing and keeps "0".
		switch (mReportMode)
		{
			case MODE_LAYOUT:
				res = sendLayoutReport(mLayout, mReportType, mReportMethod);
				break;
			case MODE_STENCIL:
				// Stencil and log reports reread the uri extra instead of keeping it in a field.
				Uri aUri = Uri.parse(getIntent().getStringExtra(EXTRA_URI));
				res = sendStencilReport(aUri, mReportMethod);
				break;
			case MODE_LOG:
				aUri = Uri.parse(getIntent().getStringExtra(EXTRA_URI));
				res = sendLogReport(aUri, mReportMethod);
				break;
		}
		
		// errors notification
		if (!res.equals("0"))
			NotifyManager.notifyForError(res, true);
	}
	
	/**
	 * Generate and send report regarding given stencil
	 * @param stencilUri - Stencil uri
	 * @param method - Sending method
	 * @return - Error code
	 */
	private String sendStencilReport(Uri stencilUri, int method)
	{
		Report aReport = new Report(this, method);
		return aReport.sendStencil(stencilUri);
	}
	
	/**
	 * Generate and send report regarding given log
	 * @param logUri - Log uri
	 * @param method - Sending method
	 * @return - Error code
	 */
	private String sendLogReport(Uri logUri, int method)
	{
		Report aReport = new Report(this, method);
		return aReport.sendLog(logUri);
	}
	
	/**
	 * Generate and send report on given layout
	 * @param layout - Layout name - String
	 * @param reportType - Report type : Daily, Weekly, Monthly, Yearly, Range
	 * @param method - Sending method
	 * @return - Error code
	 */
	private String sendLayoutReport(String layout, int reportType, int method)
	{
		Report aReport = new Report(this, method);
		// Switches on the field, which sendReport also passes in as reportType, so both hold the
		// same value.
		switch (mReportType)
		{
			case TYPE_DAILY:
				return aReport.sendDaily(layout, new Date(mYear-1900, mMonth, mDay));
			case TYPE_WEEKLY:
				return aReport.sendWeekly(layout, new Date(mYear-1900, mMonth, mDay));
			case TYPE_MONTHLY:
				// Monthly reports always pass the 1st of the chosen month; the other types pass
				// the chosen day.
				return aReport.sendMonthly(layout, new Date(mYear-1900, mMonth, 1));
			case TYPE_YEARLY:
				return aReport.sendYearly(layout, new Date(mYear-1900, mMonth, mDay));
			case TYPE_RANGE:
				// Range passes the start date and the end date as two separate values.
				return aReport.sendRange(layout, new Date(mYear-1900, mMonth, mDay), new Date(mYearEnd-1900, mMonthEnd, mDayEnd));
			default:
				// This is thrown on the sending thread, where send() catches it, prints and shows
				// it, and finishes the activity.
				throw new RuntimeException("Unsupported report type: " + mReportType);
		}
	}
	
}
