/*
 * Full-screen focusable popup where the user types a search, picks one from history, or speaks
 * one. Typing toggles the clear button, switches the main button label between "搜索" and "取消", and
 * refilters the history. A submitted keyword is added to SearchHistoryAdapter and passed to
 * SearchPageView to load results. Voice search starts an external recognizer with request code
 * 4104, and the results come back through SearchPageView.showVoiceResults into a
 * VoiceResultAdapter list. Each dismiss turns off the activity's touch scrolling, empties the
 * voice results, and hands a SearchHistorySaver to ExecutorUtil.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.fendedex.gameclient.HomeActivity;
import cn.fendedex.gameclient.FendeDexClientApplication;
import cn.fendedex.gameclient.R;
import cn.fendedex.gameclient.util.ExecutorUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchPopupWindow extends PopupWindow implements 
	TextWatcher, View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener {
		
	private View contentView;
	private  FrameLayout voiceSearchLayout;
	private ImageButton voiceButton;
	private EditText searchInput;
	private Button clearButton;
	private Button searchOrCancelButton;
	HomeActivity activity;
	private FendeDexClientApplication app;

	private SearchPageView searchPage;
	SearchHistoryAdapter historyAdapter;
	private VoiceResultAdapter voiceAdapter;
	
		
	public SearchPopupWindow(HomeActivity activity, SearchPageView page) {
		// The final true makes the popup focusable, so the EditText can take keyboard input.
		super(LayoutInflater.from(activity).inflate(
				R.layout.popup_window_search_view, null),
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);

		this.setAnimationStyle(R.style.alpha_transform_popup);
		
		this.activity = activity;			
		this.searchPage = page;
		this.app = (FendeDexClientApplication)this.activity.getApplication();
		this.contentView = this.getContentView();
		this.searchInput = (EditText)contentView.findViewById(R.id.etSearch);
    	this.searchInput.addTextChangedListener(this);
    	this.searchOrCancelButton = (Button)contentView.findViewById(R.id.btnSearchOrCancel);
    	this.searchOrCancelButton.setOnClickListener(this);
    	this.clearButton = (Button)contentView.findViewById(R.id.btnClearSearchBox);
    	this.clearButton.setOnClickListener(this);
    	this.voiceButton = (ImageButton)contentView.findViewById(R.id.btnVoice);
    	this.voiceButton.setOnClickListener(this);
    	this.searchInput.setFocusableInTouchMode(true);
    	// The key listener lets Enter submit and Back close while the input has focus.
    	this.searchInput.setOnKeyListener(this);
    	this.voiceSearchLayout = (FrameLayout)contentView.findViewById(R.id.flVoiceSearch);

    	// This needs contentView, which is set above.
    	this.loadHistory();
	}
	
	/**
	 * Creates the history adapter and attaches it to the history list with this popup as the click
	 * handler. It then restores the saved words; an absent or empty stored value restores nothing.
	 */
	private void loadHistory() {
		this.historyAdapter = new SearchHistoryAdapter(this);
		ListView historyList = (ListView)this.contentView.findViewById(R.id.lvSearchHistory);
		historyList.setAdapter(this.historyAdapter);
		historyList.setOnItemClickListener(this);	    	
        SharedPreferences prefs = this.activity.getSharedPreferences("FendeDexClient", Activity.MODE_PRIVATE);
        String strHistory = prefs.getString("search_history", "");
        if(strHistory.length() > 0) {
        	this.historyAdapter.restoreHistory(strHistory);
        }
	}
	
	private void submitSearch() {
		// The input is trimmed, so text made only of spaces counts as empty and shows a toast
		// without searching. Type 0 marks a typed search.
		String keyword = this.searchInput.getText().toString().trim();
		if(keyword.length() == 0) {
			Toast.makeText(this.activity, "搜索关键字不能为空.", Toast.LENGTH_SHORT).show();
		} else {
			this.historyAdapter.addHistory(keyword);
			this.searchPage.searchKeyword(keyword, 0);
		}
	}
	
	private void startVoiceSearch() {
		PackageManager packageManager = app.getPackageManager();
		// The code first checks that some activity handles speech recognition. Devices without one
		// get a toast, and any exception from starting the recognizer is shown as a toast too.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			try {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
	            		RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "请开始讲话");
	            activity.startActivityForResult(intent, 4104);						
			} catch(Exception e) {
				Toast.makeText(app, e.getMessage(), Toast.LENGTH_LONG).show();
			}						
		} else { 		
			Toast.makeText(app, "没有找到语音搜索引擎!", Toast.LENGTH_LONG).show();
		} 		
	}
	
	public void showSearch() {
		// Nothing happens while the popup is already showing. Otherwise it resets the input, shows
		// the popup centred over the decor view, focuses the input, opens the keyboard and lists
		// the whole history.
		if(!this.isShowing()) {
			this.searchInput.setText("");
			this.clearButton.setVisibility(View.GONE);
			this.showAtLocation(this.activity.getWindow().getDecorView().getRootView(), 
					Gravity.CENTER, 0, 0);
			
			this.searchInput.requestFocus();
			InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(
					Context.INPUT_METHOD_SERVICE);
						
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			
			this.historyAdapter.filter(null);
		}
	}

	public void showVoiceResults(ArrayList<String> results) {
		// A new adapter is built for each delivery. An empty result list leaves it with zero rows,
		// not even the cancel row, but the voice layout is still shown.
		this.voiceAdapter = new VoiceResultAdapter(this);
		ListView voiceList = (ListView)this.contentView.findViewById(R.id.lvVoiceSearch);
		voiceList.setAdapter(this.voiceAdapter);
		voiceList.setOnItemClickListener(this);	
		if(results.size() > 0) {
			this.voiceAdapter.setResults(results);
		}
		this.voiceSearchLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void dismiss() {
		super.dismiss();
		this.activity.setTouchScrollEnabled(false);
		if(this.voiceAdapter != null) {
			this.voiceAdapter.clearResults();
			this.voiceSearchLayout.setVisibility(View.GONE);
		}		
		// Saving on each dismiss stores the words added while the popup was open.
		ExecutorUtil.execute(new SearchHistorySaver(this));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnClearSearchBox:
			this.searchInput.setText("");
			this.historyAdapter.filter(null);
			break;
		case R.id.btnVoice:
			this.startVoiceSearch();
			break;
		case R.id.btnSearchOrCancel:
			// The search goes into the history before dismiss() saves it.
			if("搜索".equals(this.searchOrCancelButton.getText())) {
				this.submitSearch();
			}
			this.dismiss();
			break;				
		}			
	}		

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		switch(parent.getId()) {
		case R.id.lvSearchHistory:
			// the last row is the "clear history" entry
			if(position < parent.getCount() - 1) {
				this.dismiss();
				// The search page loads the picked word without calling addHistory, so the word
				// does not move to the front. dismiss does not touch the filtered rows, so getItem
				// still returns the picked word.
				this.searchPage.searchKeyword((String)this.historyAdapter.getItem(position), 0);
			} else {
				// Empties the memory and the stored key; the popup stays open.
				this.historyAdapter.clearHistory();
			}
			break;
		case R.id.lvVoiceSearch:
			// the last row is the "cancel" entry
			if(position < parent.getCount() - 1) {
				this.voiceSearchLayout.setVisibility(View.GONE);
				// Type 1 marks a voice search.
				this.searchPage.searchKeyword((String)this.voiceAdapter.getItem(position), 1);		
				this.dismiss();
			} else {
				// Only the voice list is emptied and hidden; the popup stays open.
				this.voiceAdapter.clearResults();
				this.voiceSearchLayout.setVisibility(View.GONE);
			}
			
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key-down events are handled, so key-up of Enter or Back returns false.
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				this.submitSearch();
				InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(
						Context.INPUT_METHOD_SERVICE);		
				imm.hideSoftInputFromWindow(this.searchInput.getApplicationWindowToken(),
			        InputMethodManager.HIDE_NOT_ALWAYS);
				// falls through: the popup is closed after searching as well
			case KeyEvent.KEYCODE_BACK:
				// Enter also closes the popup when the empty-keyword toast was shown.
				this.dismiss();
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The label and clear button change only on the empty/non-empty transition, which is
		// detected through the clear button's visibility. For example, typing "a" into an empty
		// box shows the button and sets "搜索".
		if(this.clearButton.getVisibility() == View.GONE && s.length() > 0) {
			this.clearButton.setVisibility(View.VISIBLE);
			this.searchOrCancelButton.setText("搜索");
		} else if(s.length() == 0 && this.clearButton.getVisibility() == View.VISIBLE) {
			this.clearButton.setVisibility(View.GONE);
			this.searchOrCancelButton.setText("取消");
		}
		// The filter uses the trimmed text, so "  " lists the whole history.
		this.historyAdapter.filter(s.toString().trim());			
	}
}
