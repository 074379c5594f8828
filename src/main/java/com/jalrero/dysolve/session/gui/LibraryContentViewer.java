/*
 * Builds a library panel: an expandable list of document families whose entries, when tapped, load
 * an HTML page into an embedded WebView and read the matching plain-text session document from the
 * app assets into memory. The read button hands the loaded lines to a separate text-viewer
 * activity. The execute button runs them on a background thread that feeds them to DataBase,
 * clearing it first in overwrite mode. That thread cannot touch views, so it posts messages to a
 * static Handler that shows toasts, toggles the progress bar and passes session parameters to the
 * main frame. The constructor is private, so instances come only from getInstanceView, which
 * returns the inflated view.
 */
package com.jalrero.dysolve.session.gui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.jalrero.dysolve.MainFrame;
import com.jalrero.dysolve.R;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.tools.Service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

class LibraryContentViewer implements View.OnClickListener {
	
	private MainFrame mainFrame;
	private KeyboardManager keyboardManager;
	
	private View libraryViewer;
	private LinearLayout contentBlock;
	private WebView htmlViewer;
	private ExpandableListView libraryContentViewer;
	private Button[] languageButtons;
	private RadioButton overwriteMode;
	private ProgressBar calculationIndicator;
	
	
	/**
	 * One inner list of child-row maps per family, in the same order as the families array;
	 * documentNames mirrors it index for index, so a (group, child) click position maps straight
	 * to a document file name.
	 */
	private ArrayList<ArrayList<Map<String, String>>> libraryContent;
	private ArrayList<ArrayList<String>> documentNames;
	
	/*Array containing document content as array of strings.
	* Every element of the array contains one line of document*/
	private String[] documentContent;
	
	/**
	 * Stays null until the first child click, and loadContent does nothing while it is null.
	 */
	private String currentDocumentName;
	/**
	 * Starts at 0 and is compared with the button indices 0 and 1 when the active language button
	 * is coloured.
	 */
	private int currentLanguage;
	
	/*Session reader runs in separate thread. 
	 * task handler is used to send messages to GUI because Android design makes impossible
	 * to send messages directly from session reader thread
	 */
	private static volatile Thread sessionReadingTask; //Independent session reader thread
	/**
	 * Static, and replaced by each constructor call, so the worker thread posts to the handler of
	 * the most recently built viewer.
	 */
	private static Handler taskHandler;
	
	/**
	 * Values of Message.what that the worker thread sends and LibraryTaskHandler dispatches on.
	 */
	private final static int HANDLER_TOAST = 1;
	private final static int HANDLER_SET_PARAMS = 2;
	private final static int HANDLER_PROGRESS_BAR_ACTIVATE = 3;
	private final static int HANDLER_PROGRESS_BAR_DEACTIVATE = 4;
	
	
	private LibraryContentViewer(KeyboardManager manager, MainFrame mainFrame, ViewGroup parentPanel) {
	
		this.mainFrame = mainFrame;
		keyboardManager = manager;
		// The no-argument Handler constructor binds to the Looper of the thread running this
		// constructor, so its messages are handled on that thread.
		taskHandler = new LibraryTaskHandler(this);
		
		LayoutInflater inflater = mainFrame.getLayoutInflater();
		libraryViewer = inflater.inflate(R.layout.library_content_viewer, parentPanel, false);
		
		//Elements in expandable list are: Families ----> content elements
		
		//Library html content viewer. Hidden by default
		contentBlock = (LinearLayout) libraryViewer.findViewById(R.id.library_example_block);
		// The content block stays disabled and hidden until a document is picked in the list.
		contentBlock.setEnabled(false);
		contentBlock.setVisibility(View.GONE);
		
		htmlViewer = (WebView) libraryViewer.findViewById(R.id.library_example_viewer);
		WebSettings settings = htmlViewer.getSettings();
		settings.setBuiltInZoomControls(true);
		// A plain WebViewClient makes link navigation stay inside this WebView instead of being
		// handed to another app.
		htmlViewer.setWebViewClient(new WebViewClient());
		
		//Library families array
		String[] families = mainFrame.getResources().getStringArray(R.array.library_families);
		
		//Content elements for every family
		String[] familyTutorials = mainFrame.getResources().getStringArray(R.array.library_family_tutorials);
		String[] familyGeometry = mainFrame.getResources().getStringArray(R.array.library_family_geometry);
		
		//Content documents file names for every family
		String[] familyTutorialsDocs = 
				mainFrame.getResources().getStringArray(R.array.library_family_tutorials_docs);
		// Each docs array pairs index for index with its titles array; addFamily reads
		// documentNames[i] for every title, so a shorter docs array throws
		// ArrayIndexOutOfBoundsException.
		String[] familyGeometryDocs = 
				mainFrame.getResources().getStringArray(R.array.library_family_geometry_docs);
		
		//Expandable List View arguments
		ArrayList<Map<String, String>> familyElements = new ArrayList<Map<String,String>>();
		
		libraryContent = new ArrayList<ArrayList<Map<String, String>>>();
		documentNames = new ArrayList<ArrayList<String>>();
		
		//Fill familyElements with data
		for(String familyElm : families) {
			Map<String, String> element = new HashMap<String, String>();
			element.put("family", familyElm);
			familyElements.add(element);
		}
		
		final int groupLayout = R.layout.dysolve_expandable_list_group_item;
		final String[] groupFrom = {"family"};
		final int[] groupTo = {android.R.id.text1};
		
		//Elements to add as content elements from every family
		//Fill libraryContent and documentNames with data
		addFamily("example", familyTutorials, familyTutorialsDocs);
		addFamily("example", familyGeometry, familyGeometryDocs);
		
		
		final int childLayout = R.layout.dysolve_expandable_list_item;
		final String[] childFrom = {"example"};
		final int[] childTo = {android.R.id.text1};
		
		// Maps the "family" key of each group map and the "example" key of each child map onto
		// text1 of their row layouts.
		SimpleExpandableListAdapter contentAdapter = 
				new SimpleExpandableListAdapter(mainFrame, familyElements, groupLayout, groupFrom, groupTo,
						libraryContent, childLayout, childFrom, childTo);
		
		libraryContentViewer = (ExpandableListView) libraryViewer.findViewById(R.id.library_content_list);
		libraryContentViewer.setAdapter(contentAdapter);
		libraryContentViewer.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				
				// A position with no document entry is ignored, and returning false leaves the
				// default expand/collapse handling alone.
				try {
					currentDocumentName = documentNames.get(groupPosition).get(childPosition);
				} catch(IndexOutOfBoundsException iex) {
					return false;
				}
				
				// The document is loaded before the panel is shown, so the panel opens with the
				// new page and lines.
				loadContent();
				showExamplePanel(true);
				return false;
			}
		});
		
		//Language buttons
		languageButtons = new Button[2];
		languageButtons[0] = (Button) libraryViewer.findViewById(R.id.library_content_lang_en);
		languageButtons[1] = (Button) libraryViewer.findViewById(R.id.library_content_lang_ru);
		
		// The bound 2 matches the size of languageButtons.
		for(int i=0; i<2; i++)
			languageButtons[i].setOnClickListener(this);
		
		setLanguageMarkerColor();
		
		ImageButton hideContentButton = (ImageButton) libraryViewer.findViewById(R.id.library_hide_content_button);
		hideContentButton.setOnClickListener(this);
		
		//Content reader buttons
		Button readButton = (Button) libraryViewer.findViewById(R.id.library_content_read_button);
		readButton.setOnClickListener(this);
		
		Button executeButton = (Button) libraryViewer.findViewById(R.id.library_content_execute_button);
		executeButton.setOnClickListener(this);
		
		//Navigation buttons
		ImageButton retButton = (ImageButton) libraryViewer.findViewById(R.id.library_return);
		retButton.setOnClickListener(this);
		
		ImageButton hideButton = (ImageButton) libraryViewer.findViewById(R.id.library_hide);
		hideButton.setOnClickListener(this);
		
		//Default mode is "overwrite"
		overwriteMode = (RadioButton) libraryViewer.findViewById(R.id.library_execute_mode_overwrite);
		overwriteMode.setChecked(true);
		
		calculationIndicator = (ProgressBar) libraryViewer.findViewById(R.id.library_calculation_indicator);
		calculationIndicator.setVisibility(View.GONE);
	}
	
	
	/**
	 * Builds one family's child rows and document names. For example, elements {"A","B"} and docs
	 * {"a","b"} append [{example=A},{example=B}] to libraryContent and ["a","b"] to documentNames.
	 */
	private void addFamily(String elmAttribute, String[] elements, String[] documentNames) {
		
		ArrayList<Map<String, String>> familyElms = new ArrayList<Map<String,String>>();
		ArrayList<String> familyElmDocs = new ArrayList<String>();
		
		for(int i=0; i<elements.length; i++) {
			Map<String, String> element = new HashMap<String, String>();
			element.put(elmAttribute, elements[i]);
			familyElms.add(element);
			
			familyElmDocs.add(documentNames[i]);
		}
		
		this.libraryContent.add(familyElms);
		this.documentNames.add(familyElmDocs);
	}
	
	
	/**
	 * Showing the panel sets the list's layout weight to 0 so the content block gets the space;
	 * hiding restores weight 1 and hides the block again.
	 */
	private void showExamplePanel(boolean isVisible) {

		LinearLayout.LayoutParams contentViewerParams = 
				(LinearLayout.LayoutParams) libraryContentViewer.getLayoutParams();
		
		if(isVisible) {
			contentViewerParams.weight = 0.0f;
			contentBlock.setEnabled(true);
			contentBlock.setVisibility(View.VISIBLE);
		} else {
			contentViewerParams.weight = 1.0f;
			contentBlock.setEnabled(false);
			contentBlock.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The same document name selects both the HTML page for the current language and the text
	 * file, so a language switch reloads both.
	 */
	private void loadContent() {
		
		if(currentDocumentName != null) {
			String url = Service.buildLocalResourceUrl(currentLanguage, "library",
					currentDocumentName, "html");
			htmlViewer.loadUrl(url);
			loadDocument();
		}
	}
	
	//Main document reading method
	private void loadDocument() {
	
		BufferedReader reader = null;
		try {
			InputStreamReader isr = new InputStreamReader(mainFrame.getAssets().open
					("library/src/" + currentDocumentName + ".txt"));
			reader = new BufferedReader(isr);
			
			//In the LinkedList we store data until we will know the full length of session document
			LinkedList<String> sessionContents = new LinkedList<String>();
			String currentLine;
			
			while((currentLine = reader.readLine()) != null) {
				sessionContents.add(currentLine);
			}
			// The LinkedList is copied into an array of exact size once the line count is known.
			documentContent = sessionContents.toArray(new String[sessionContents.size()]);
			
		} catch(Throwable e) {
			
			documentContent = new String[] {
					"ERROR! Document not found!"
			};
			
		} finally {
			// reader is still null when opening the asset threw, and then there is nothing to
			// close.
			if(reader != null)
				try {
					reader.close();
				} catch(IOException ioe) {
					// A failed close discards lines that were read successfully and leaves only
					// the error line.
					documentContent = new String[] {
							"ERROR! Document not found!"
					};
				}
		}
	}
	
	/**
	 * Does nothing until a document has been loaded at least once.
	 */
	private void sendDocumentToReader() {
		if(documentContent != null) {
			
			//Send array of file lines to reader (separate activity)
			Intent intent = new Intent(mainFrame, DysolveTextViewer.class);
			intent.putExtra("dysolve_document_content", documentContent);
			mainFrame.startActivity(intent);
		}
	}
	
	/**
	 * Starts a worker only when no earlier worker is alive and DataBase reports no running
	 * calculation; otherwise it shows a toast and returns.
	 */
	private void executeDocument() {
		if(documentContent != null) {
			
			if(isSessionReadingTaskRunning()) {
				Toast.makeText(mainFrame, 
						"Previously started session reading task is still running. Please wait.",
						Toast.LENGTH_LONG).show();
			} else if(DataBase.isCalculationRunning()) {
				Toast.makeText(mainFrame, "Previously started calculation task is still running. Please wait.",
						Toast.LENGTH_LONG).show();
			} else {
				
				sessionReadingTask = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// The worker only posts messages; the view changes happen when the handler
						// processes them on its own thread.
						taskHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_ACTIVATE);
						execute();	//Main process method
						taskHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_DEACTIVATE);
						// The field is cleared only after the deactivate message is posted; if
						// execute throws, it is not cleared, and the isAlive check then treats the
						// dead thread as finished.
						sessionReadingTask = null;
					}
				});
				sessionReadingTask.start();
			}
		}
	}
	
	//Main process method. Member of executeDocument()
	//Must not be called directly from GUI
	private void execute() {
		// Read once, so a document picked meanwhile on the GUI thread does not rename this one.
		String documentName = currentDocumentName;
		// In overwrite mode the database is cleared before the document runs; otherwise the
		// document's commands add to what is already there.
		if(isOverwriteModeSelected()) {
			DataBase.clearDataBase();
		}
		
		LinkedList<String> history = new LinkedList<String>();
		LinkedList<String> paramList = new LinkedList<String>();
		
		// Fills history and paramList from the document lines. History lines are then processed as
		// commands, and the params are sent to the main frame.
		DataBase.sortSessionDocument(documentContent, history, paramList);
		
		String[] lines = history.toArray(new String[history.size()]);
		String[] params = paramList.toArray(new String[paramList.size()]);
		
		DataBase.cleanUpSessionDocument(lines);
		DataBase.cleanUpSessionDocument(params);
		
		//If processing of the commands is interrupted, report it to the user
		try {
			// When processing is interrupted, the exception message is shown as a toast and
			// neither the parameters nor the success toast are sent.
			DataBase.process(lines);
		} catch(InterruptedException iex) {
			taskHandler.sendMessage(taskHandler.obtainMessage(HANDLER_TOAST, 0, 0, iex.getMessage()));
			return;
		}
		
		//Pass session parameters to the main frame
		taskHandler.sendMessage(taskHandler.obtainMessage(HANDLER_SET_PARAMS, 0, 0, params));
		
		// Uses the name captured at the start of execute, so the toast names the document that
		// actually ran.
		taskHandler.sendMessage(taskHandler.obtainMessage(HANDLER_TOAST, 0, 0,
				documentName + ".txt was executed!"));
	}
	
	/**
	 * True only when a thread exists and is still alive; a thread that ended without clearing the
	 * field counts as not running.
	 */
	private boolean isSessionReadingTaskRunning() {
		return !(sessionReadingTask == null || !sessionReadingTask.isAlive());
	}
	
	private boolean isOverwriteModeSelected() {
		return overwriteMode.isChecked();
	}
	
	/**
	 * The button whose index equals currentLanguage gets the current-language colour, and the
	 * other gets the general colour.
	 */
	private void setLanguageMarkerColor() {
		for(int i=0; i<2; i++) {
			if(i == currentLanguage)
				languageButtons[i].setTextColor(Service.CURRENT_LANGUAGE_COLOR);
			else
				languageButtons[i].setTextColor(Service.GENERAL_LANGUAGE_COLOR);
		}
	}
	
	private void activateCalculationIndicator(boolean isActive) {
		if(isActive)
			calculationIndicator.setVisibility(View.VISIBLE);
		else
			calculationIndicator.setVisibility(View.GONE);
	}
	
	/**
	 * The language buttons set the language, reload the current document (a no-op before any is
	 * chosen) and recolour the markers.
	 */
	@Override
	public void onClick(View view) {

		switch(view.getId()) {
		
		case R.id.library_content_lang_en:
			currentLanguage = Service.LANGUAGE_EN;
			loadContent();
			setLanguageMarkerColor();
			break;
		case R.id.library_content_lang_ru:
			currentLanguage = Service.LANGUAGE_RU;
			loadContent();
			setLanguageMarkerColor();
			break;
		case R.id.library_hide_content_button:
			showExamplePanel(false);
			break;
		case R.id.library_content_read_button:
			sendDocumentToReader();
			break;
		case R.id.library_content_execute_button:
			executeDocument();
			break;
			
		case R.id.library_return:
			keyboardManager.setKeyboard(KeyboardManager.TOOL_MENU);
			break;
		case R.id.library_hide:
			keyboardManager.hideKeyboard();
			break;
		}
	}
	
	/**
	 * The caller keeps only the view; the instance stays reachable because its views hold it as
	 * their click listener.
	 */
	static View getInstanceView(KeyboardManager keyboardManager, MainFrame mainFrame, ViewGroup parentPanel) {
		LibraryContentViewer instance = new LibraryContentViewer(keyboardManager, mainFrame, parentPanel);
		return instance.libraryViewer;
	}
	
	private static class LibraryTaskHandler extends Handler {
		
		/**
		 * A weak reference, so the static handler does not keep the viewer alive on its own.
		 */
		private WeakReference<LibraryContentViewer> libraryViewer;
		
		LibraryTaskHandler(LibraryContentViewer viewer) {
			libraryViewer = new WeakReference<LibraryContentViewer>(viewer);
		}

		@Override
		public void handleMessage(Message msg) {
			
			LibraryContentViewer viewer = libraryViewer.get();
			
			switch(msg.what) {
			
			case HANDLER_TOAST:
				Toast.makeText(viewer.mainFrame, msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			case HANDLER_SET_PARAMS:
				
				// The String[] built from the session parameters in execute.
				String[] params = (String[]) msg.obj;
				viewer.mainFrame.updateComponentLocations(params);

				break;
			case HANDLER_PROGRESS_BAR_ACTIVATE:
				viewer.activateCalculationIndicator(true);
				break;
			case HANDLER_PROGRESS_BAR_DEACTIVATE:
				viewer.activateCalculationIndicator(false);
				break;
			}
		}
	}
}
