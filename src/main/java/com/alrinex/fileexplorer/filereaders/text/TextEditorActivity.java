/*
 * Lets the user edit the text of a file opened in the reader and save it, either straight to a
 * local path or to a local copy that is then uploaded through the protocol's provider. The
 * content, charset name and caret position come from the reader's static lastSession rather than
 * from the intent, so the reader must set that session before this activity starts. Saving runs on
 * an AsyncTask: onPreExecute copies the EditText into the session, doInBackground writes and
 * uploads it, and onPostExecute either shows a failure dialog or returns RESULT_OK so the reader
 * reloads its lines.
 */
package com.alrinex.fileexplorer.filereaders.text;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.alrinex.common.FileUtils;
import com.alrinex.fileexplorer.FileEntry;
import com.alrinex.fileexplorer.ProtocolTypes;
import com.alrinex.fileexplorer.ResourceIds;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.filereaders.BaseActivity;
import com.alrinex.fileexplorer.providers.FileOps;
import com.alrinex.fileexplorer.util.FileStreams;
import com.alrinex.fileexplorer.util.Settings;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class TextEditorActivity extends BaseActivity {

	private FileEntry metadata;
	private FileEntry folderMetadata;
	private ServerInfo serverInfo;
	/**
	 * Same object the reader stored in lastSession; it supplies the initial content and, once
	 * saving starts, the text that gets written.
	 */
	private TextSession session;
	/**
	 * Used both to write the file and for every save; it follows the reader's chosen charset so
	 * the saved bytes match how the text was decoded.
	 */
	private Charset charset;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActionBar() != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                getActionBar().setHomeAsUpIndicator(ResourceIds.drawable.back);
            }
		}
		
		setContentView(ResourceIds.layout.text_editor_activity);
		
		folderMetadata = (FileEntry)getIntent().getSerializableExtra("INTENT_EXTRA_FOLDER_METADATA");
		metadata = (FileEntry)getIntent().getSerializableExtra("INTENT_EXTRA_METADATA");
		serverInfo = (ServerInfo)getIntent().getSerializableExtra("INTENT_EXTRA_SERVER_INFO");
		
		session = TextReaderActivity.lastSession;
		
		// Fallback used only when the session carries no charset name.
		String charsetName = "ISO-8859-1";
		if(session != null && session.getCharsetName() != null) {
			charsetName = session.getCharsetName();
		}
		charset = Charset.forName(charsetName);
		
		setTitle(metadata.getName());
		
		EditText editText = ((EditText)findViewById(ResourceIds.id.text_editor_edittext)); 
		editText.setText(session.getContent());
		// The session's focus line is passed as the initial selection position.
		editText.setSelection(session.getFocusLine());
		
		// The stored size is the string chosen in the reader's font picker (for example "18"),
		// parsed to a float in scaled pixels.
		String fontSize = Settings.getString("FONT_SIZE");
		if(fontSize != null) {
			editText.setTextSize(Float.parseFloat(fontSize));
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single Save action kept in the action bar; its click handler returns true to mark the
        // click as consumed.
        MenuItem saveItem = menu.add("Save");
        
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        saveItem.setTitle("Save");
        saveItem.setIcon(ResourceIds.drawable.save_bar);
        saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				saveFile();
				return true;
			}
		});
        
        return true;
    }

	/**
	 * Returns at once; the write happens off the UI thread and the result arrives in onPostExecute
	 * as a Boolean.
	 */
	private void saveFile(){
        new AsyncTask(){

            @Override
            protected Object doInBackground(Object[] params) {
                try {

                    // Direct write happens only for the local protocol with a root other than
                    // "Local~Root"; every other case goes through the resolved copy and an upload.
                    if(ProtocolTypes.ProtocolTypeLocal.equals(serverInfo.getProtocol()) && !serverInfo.getRootName().equals("Local~Root")) {
                        OutputStream outputStream = FileStreams.openOutputStream(new File(metadata.getPath()));
                        try {
                            IOUtils.write(session.getText(), outputStream, charset);
                        } finally {
                            outputStream.close();
                        }
                    } else {
                        // The resolved entry gives the local file path that is rewritten and then
                        // handed to the provider for upload.
                        FileEntry entry = FileOps.resolveEntry(metadata, serverInfo);

                        //delete the old local copy before writing the new version
                        File f = new File(entry.getPath());
                        if(f.exists()) {
                            f.delete();
                        }

                        OutputStream outputStream = new FileOutputStream(entry.getPath());
                        try {
                            IOUtils.write(session.getText(), outputStream, charset);
                        } finally {
                            outputStream.close();
                        }

                        // An upload that reports no success makes the whole save fail, even though
                        // the local copy was already rewritten.
                        if(!FileOps.getProvider(TextEditorActivity.this, serverInfo, null).upload(entry, folderMetadata, null).success) {
                            return false;
                        }
                    }

                    return true;
                } catch (IOException e) {
                    FileUtils.log(e);
                    return false;
                }
            }

            @Override
            protected void onPreExecute() {
                EditText editText = ((EditText)findViewById(ResourceIds.id.text_editor_edittext));
                // Runs on the UI thread before doInBackground, so the edited text is captured
                // here; the background step reads it only from the session.
                session.setText(editText.getText().toString());

                ProgressBar progressBar = (ProgressBar) findViewById(ResourceIds.id.text_editor_progress);
                progressBar.setVisibility(View.VISIBLE);

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard so the progress bar is visible while the save runs.
                imm.hideSoftInputFromWindow(progressBar.getWindowToken(), 0);
            }

            @Override
            protected void onPostExecute(Object success) {
                ProgressBar progressBar = (ProgressBar) findViewById(ResourceIds.id.text_editor_progress);
                progressBar.setVisibility(View.GONE);

                // doInBackground only returns Boolean values, so the cast holds.
                if (!(Boolean)success) {
                    //shows the save failure dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(TextEditorActivity.this);
                    builder.setTitle(ResourceIds.string.texteditor_save_failure_title)
                            .setMessage(ResourceIds.string.texteditor_save_failure_message)
                            .setPositiveButton(ResourceIds.string.ok, null);
                    AlertDialog alert = builder.create();
                    alert.show();

                } else{
                    //if finished, report success to the caller and close the editor
                    Intent data = new Intent();
                    // RESULT_OK is what makes the reader reload its lines from the saved file.
                    setResult(RESULT_OK, data);
                    finish();
                }
           }
        }.execute();
    }
}
