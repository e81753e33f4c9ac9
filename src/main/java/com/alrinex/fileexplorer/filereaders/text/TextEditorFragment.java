/*
 * Shows a text file in an editable field and writes the edited text back, either straight to a
 * local file or through a local copy that is then uploaded with the protocol's file operations.
 * The text content and charset must be supplied through their setters before the view is created,
 * since onViewCreated reads the text at once and saving encodes with the charset. Saving runs on a
 * background thread, and every outcome posts back to the main looper to hide the progress bar and
 * then either dismiss or show an alert.
 */
package com.alrinex.fileexplorer.filereaders.text;

import com.alrinex.fileexplorer.filereaders.BaseReaderFragment;

import app.core.common.Logger;
import app.core.files.FileItem;
import app.core.files.Protocol;
import app.core.files.R;
import app.core.files.util.FileStreams;
import app.core.files.util.Settings;
import app.core.files.operations.FileOperations;
import app.core.files.operations.OperationResult;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class TextEditorFragment extends BaseReaderFragment {

	private TextContent textContent;
	private Charset charset;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.text_editor_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// title
		setTitle(file.getName());

		EditText editText = (EditText)view.findViewById(R.id.text_editor_edittext);
		editText.setText(textContent.getText());
		editText.setSelection(textContent.getSelection());

		// The setting is stored as a string and parsed as a float; the single-argument setTextSize
		// treats the value as scaled pixels.
		String fontSize = Settings.get("FONT_SIZE");
		if (fontSize != null) {
			editText.setTextSize(Float.parseFloat(fontSize));
		}
		
		ImageButton backButton = (ImageButton)view.findViewById(R.id.reader_navbar_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		ImageButton saveButton = (ImageButton)view.findViewById(R.id.reader_navbar_save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveFile();
			}
		});
	}
	
	private void saveFile() {
		EditText editText = (EditText)getView().findViewById(R.id.text_editor_edittext);
		// The worker writes from textContent, not from the view, so the on-screen text is captured
		// here on the main thread before the work is handed off.
		textContent.setText(editText.getText().toString());

		ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.text_editor_progress);
		progressBar.setVisibility(View.VISIBLE);

		InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The keyboard is hidden using the progress bar's window token, which belongs to the same
		// window as the editor.
		inputMethodManager.hideSoftInputFromWindow(progressBar.getWindowToken(), 0);

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Only a local protocol whose path is not the literal "Local~Root" value is
					// written in place; every other case takes the copy-and-upload branch.
					if (Protocol.ProtocolTypeLocal.equals(serverInfo.getProtocol()) && !serverInfo.getPath().equals("Local~Root")) {
						OutputStream stream = FileStreams.open(new File(file.getPath()));
						try {
							// writeLines puts the line ending after every line, so lines ["a",
							// "b"] with "\n" produce "a\nb\n", including a trailing ending.
							IOUtils.writeLines(textContent.getLines(), textContent.getLineEnding(), stream, charset);
						}
						finally {
							stream.close();
						}
						onSaveFinished(null);
					}
					else {
						// The returned item's path is used as a local file: any existing file
						// there is deleted, the text is written fresh, the item is stamped with
						// the current time and then uploaded into folder.
						FileItem fileItem = FileOperations.forItem(file, serverInfo);
						// delete the file and create a new one
						File file = new File(fileItem.getPath());
						if (file.exists()) {
							file.delete();
						}
						OutputStream stream = new FileOutputStream(fileItem.getPath());
						IOUtils.writeLines(textContent.getLines(), textContent.getLineEnding(), stream, charset);
						stream.close();

						// The modified time is set in milliseconds since the epoch, taken at the
						// moment of upload.
						fileItem.setModifiedTime((new Date()).getTime());
						OperationResult<FileItem> result = FileOperations.forProtocol(getActivity(), serverInfo, null).upload(fileItem, folder, null);
						onSaveFinished(result);
					}
				}
				catch (final IOException e) {
					Logger.log(e);
					// Views can only be touched on the main thread, so the error dialog is posted
					// there with the exception's message.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							((ProgressBar) getView().findViewById(R.id.text_editor_progress)).setVisibility(View.GONE);
							new AlertDialog.Builder(getActivity())
								.setTitle(R.string.texteditor_save_failure_title)
								.setMessage(e.getMessage())
								.setPositiveButton(R.string.ok, null)
								.create().show();
						}
					});
				}
			}
		};

		// Each save submits its work to a newly created cached thread pool.
		Executors.newCachedThreadPool().submit(runnable);
	}
	
	/**
	 * Must be called before the view is created, because onViewCreated reads the text and
	 * selection straight away.
	 */
	public void setTextContent(TextContent textContent) {
		this.textContent = textContent;
	}
	
	public void setCharset(Charset charset) {
		this.charset = charset;
	}
	
	// private methods
	private void onSaveFinished(final OperationResult result) {
		// called from the worker thread; views may only be touched on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.text_editor_progress);
				progressBar.setVisibility(View.GONE);
				
				// A null result comes from the direct local write and counts as success, so the
				// callback is told the file changed before the editor closes.
				if (result == null || result.success) {
					if (callback != null) {
						callback.onFileChanged(file, true);
					}
					
					dismiss();
				}
				else {
					// show alert
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.texteditor_save_failure_title)
						.setMessage(result.error.getMessage())
						.setPositiveButton(R.string.ok, null);

					alert.create().show();
				}
			}
		});
	}
}
