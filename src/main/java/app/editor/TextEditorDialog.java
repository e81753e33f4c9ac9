/*
 * Shows a text file in a dialog for reading and editing, loading it on a background thread with a
 * stored or detected charset and writing it back on save. For local and MediaStore servers it
 * works on the file's own path; for other servers it reads the cache copy and saves by rewriting
 * that copy and moving it into the folder through a file system provider. onViewCreated resolves
 * the path, wires the buttons, picks the charset and then starts the first load. The encoding and
 * font-size pickers store their choice as preferences, and a new encoding reloads the file. The
 * dismissed flag, set in onDismiss, makes late load results be dropped.
 */
package app.editor;

import app.dialog.ItemPickerDialog;

import app.files.AppPreferences;
import app.files.TaskRunner;

import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.MenuIds2;
import app.model2.ProtocolType;
import app.model2.StringIds;
import app.model2.ViewIds;

import app.util.FileHelper;
import app.util.MediaTypes;

import app.ui.FileActionDialog;

import org.apache.commons.io.IOUtils;

public class TextEditorDialog extends FileActionDialog {
    /**
     * Encoding used both to decode in loadFile and to encode in saveFile; it is set in
     * onViewCreated before the first load and replaced when a new encoding is picked.
     */
    private Charset charset;
    private String lineSeparator;
    /**
     * Path that is read, shared and opened with other apps: the file itself for local and
     * MediaStore servers, otherwise its cache copy.
     */
    private String filePath;
    /**
     * A cached pool, so a save and a load submitted close together can run at the same time on
     * separate threads.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * dismissed is set on dismissal and read by pending load work; editing records whether the
     * edit button is currently in save mode.
     */
    private boolean dismissed, editing;

    private void onPickerResult(int requestCode, ItemPickerDialog.Item item) {
        // The picker reports OK without a tap as a null item: nothing was picked.
        if (item == null) {
            return;
        }
        // Request code 101 is handled as an encoding choice, where "Automatic" reruns detection on
        // the file instead of naming a charset; either way the file is reloaded so the text is
        // decoded again.
        if (requestCode == 101) {
            String value = (String) item.getValue();
            if ("Automatic".equals(value)) {
                charset = detectCharset(filePath);
                AppPreferences.saveString("TEXT_ENCODING", "Automatic");
                loadFile(filePath);
            } else {
                // An unknown name makes Charset.forName throw before the preference is saved, so
                // the charset, the stored value and the shown text all stay as they were.
                try {
                    charset = Charset.forName(value);
                    AppPreferences.saveString("TEXT_ENCODING", value);
                    loadFile(filePath);
                } catch (Exception e) {}
            }
        } else if (requestCode == 102) {
            // Request code 102 is handled as a font size; the string is stored before parsing, so
            // a non-numeric value is still saved and only the parse failure is logged.
            String value = (String) item.getValue();
            AppPreferences.saveString("FONT_SIZE", value);

            EditText textEditor = getView().findViewById(ViewIds.textEditor);
            try {
                textEditor.setTextSize(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                MediaTypes.logException(e);
            }
        }
    }

    /**
     * Runs ICU's CharsetDetector over the file's bytes and maps its best match to a Java Charset,
     * falling back to US-ASCII when the file can't be read, nothing matches, or the runtime
     * doesn't support the detected name.
     */
    private Charset detectCharset(String path) {
        String charsetName = null;

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(path));
            CharsetDetector cd = new CharsetDetector();
            // CharsetDetector reads a sample from the stream using mark and reset, which the
            // BufferedInputStream wrapper supports.
            cd.setText(bis);
            CharsetMatch result = cd.detect();
            if (result != null) {
                charsetName = result.getName();
            }
        } catch (IOException e) {
            MediaTypes.logException(e);
        } finally {
            IOUtils.closeQuietly(bis);
        }

        Charset charset = null;
        if (charsetName != null) {
            try {
                charset = Charset.forName(charsetName);
            } catch (UnsupportedCharsetException e) {
                MediaTypes.logDebug("Unsupported Charset: " + charsetName);
            }
        }

        // For example, a detected name this runtime lacks is logged above, leaves charset null
        // here and ends as US-ASCII.
        if (charset == null) {
            charset = Charset.forName("US-ASCII");
        }

        return charset;
    }

    // Records the separator of the file's first line; the returned value is always the Windows separator.
    private String detectLineSeparator(String path) {
        String newline = IOUtils.LINE_SEPARATOR_WINDOWS;

        Scanner s = null;
        try {
            File file = new File(path);
            s = new Scanner(file);
            // Splitting on "\n" leaves a trailing "\r" on a CRLF line, which is how the first line
            // is told apart: "abc\r\n" gives the token "abc\r", while "abc\n" gives "abc".
            s.useDelimiter("\n");
            // An empty file has no token, so lineSeparator is left unchanged.
            if (s.hasNext()) {
                String line = s.next();
                if (line.endsWith("\r")) {
                    lineSeparator = IOUtils.LINE_SEPARATOR_WINDOWS;
                    return newline;
                } else {
                    lineSeparator = IOUtils.LINE_SEPARATOR_UNIX;
                }
            }
        } catch (IOException e) {
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return newline;
    }

    private String getMimeType(String name) {
        String mimeType = MediaTypes.getMimeType(name);
        if (mimeType == null) {
            mimeType = "text/*";
        }

        return mimeType;
    }

    /**
     * Reads the whole file on the executor, then passes the lines or an error message to
     * TaskRunner.executeSimple, whose onDone fills the editor or shows an alert; the progress bar
     * shown here is hidden in onDone.
     */
    private void loadFile(final String path) {
        final ProgressBar progressBar = getView().findViewById(ViewIds.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<String> lines = null;
                String errorMessage  = null;

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(path);
                    // readLines decodes with the current charset and splits on "\n", "\r\n" or
                    // "\r", dropping the terminators.
                    lines = IOUtils.readLines(fis, charset);
                } catch (FileNotFoundException e) {
                    errorMessage = String.format(getString(StringIds.fileNotFound), path);
                } catch (IOException e) {
                    // Other read errors are reported with the exception's own text.
                    errorMessage = e.toString();
                } finally {
                    IOUtils.closeQuietly(fis);
                }

                // Checked after the read so a dialog closed mid-load schedules no view work;
                // onDone checks again because dismissal can happen in between.
                if (dismissed) {
                    return;
                }

                final List<String> fbLines = lines;
                final String fbErrorMessage = errorMessage;
                TaskRunner.executeSimple(new TaskRunner.Listener() {
                    @Override
                    public void onDone() {
                        if (dismissed) {
                            return;
                        }

                        progressBar.setVisibility(View.GONE);
                        if (fbLines != null) {
                            // Every line, the last included, gets "\n" appended, so the lines "a"
                            // and "b" become "a\nb\n" and a CRLF file is shown with plain LF
                            // endings.
                            StringBuilder sb = new StringBuilder();
                            for (String line : fbLines) {
                                sb.append(line);
                                sb.append(IOUtils.LINE_SEPARATOR_UNIX);
                            }

                            // Without a stored size the editor uses 16; Integer.parseInt throws on
                            // a non-numeric stored value.
                            String size = AppPreferences.getString2("FONT_SIZE");
                            if (size == null) {
                                size = "16";
                            }

                            EditText textEditor = getView().findViewById(ViewIds.textEditor);
                            textEditor.setTextSize(Integer.parseInt(size));
                            textEditor.setText(sb.toString());
                            // After a load the editor cannot take focus, so it can't be typed into
                            // until the edit button makes it focusable.
                            textEditor.setFocusable(false);
                            textEditor.setFocusableInTouchMode(false);
                        } else if (fbErrorMessage != null) {
                            final String title = getString(StringIds.loadErrorTitle);
                            // The load error alert is shown 500 milliseconds later through a
                            // Handler bound to the current thread's looper.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MediaTypes.showAlertText(getContext(), title, fbErrorMessage);
                                }
                            }, 500);
                        }
                    }
                });
            }
        };

        executor.submit(task);
    }

    /**
     * Reads the editor text on the calling thread before handing off, since the worker must not
     * touch views; results come back through Handlers on the main looper.
     */
    private void saveFile() {
        final String text = ((EditText) getView().findViewById(ViewIds.textEditor)).getText().toString();
        final ProgressBar progressBar = getView().findViewById(ViewIds.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the soft keyboard, using the progress bar's window token to name the window.
        imm.hideSoftInputFromWindow(progressBar.getWindowToken(), 0);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    OperationResult result = null;
                    // Local and MediaStore files are written in place; result stays null, so no
                    // move-failure dialog can follow.
                    if (ProtocolType.ProtocolTypeLocal.equals(server.getProtocolType()) ||
                            ProtocolType.ProtocolTypeMediaStore.equals(server.getProtocolType())) {
                        // Local and MediaStore files are overwritten at their own path with the
                        // text encoded in the current charset.
                        OutputStream os = FileHelper.createOutputStream(new File(metadata.getNormalizedPath()));
                        try {
                            IOUtils.write(text, os, charset);
                        } finally {
                            os.close();
                        }
                    } else {
                        // Other servers: the text is first written to the local cache copy, which
                        // is then moved into folderMetadata by the server's provider.
                        FileEntry cachePath = FileSystemFactory.toCachePath(metadata, server);

                        File cacheFile = new File(cachePath.getNormalizedPath());
                        if (cacheFile.exists()) {
                            cacheFile.delete();
                        }

                        OutputStream os = new FileOutputStream(cachePath.getNormalizedPath());
                        try {
                            IOUtils.write(text, os, charset);
                        } finally {
                            os.close();
                        }

                        // Stamps the cache entry with the current time in milliseconds since the
                        // epoch as its modification time.
                        long current = new Date().getTime();
                        cachePath.setLastModified(current);

                        FileSystem ps = FileSystemFactory.createProvider(getActivity(), server, null);
                        // The cache entry carries the remote file's path in its thumbnail URL
                        // field when it is handed to moveFileWithListener.
                        cachePath.setThumbnailUrl(metadata.getNormalizedPath());
                        result = ps.moveFileWithListener(cachePath, folderMetadata, null);
                    }

                    final OperationResult finalResult = result;
                    // Posting to the main looper keeps the progress bar and the AlertDialog on the
                    // UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            // Here an alert appears only when the remote move reports failure;
                            // write IOExceptions are reported from the catch below.
                            if ((finalResult != null) && !finalResult.success) {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                dialogBuilder.setTitle(StringIds.saveErrorTitle)
                                        .setMessage(finalResult.error.getMessage())
                                        .setPositiveButton(StringIds.ok, null);
                                AlertDialog dialog = dialogBuilder.create();
                                dialog.show();
                            }
                        }
                    });
                } catch (final IOException e) {
                    MediaTypes.logException(e);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            MediaTypes.showAlertText(getContext(), getString(StringIds.saveErrorTitle), e.toString());
                        }
                    });
                }
            }
        };

        executor.submit(task);
    }

    /**
     * Offers "Automatic" plus one entry per charset the runtime provides, marking the stored
     * choice; with no stored preference "Automatic" is marked.
     */
    private void showEncodingPicker() {
        ArrayList<ItemPickerDialog.Item> items = new ArrayList<>();

        String charsetName = AppPreferences.getString2("TEXT_ENCODING");

        ItemPickerDialog.Item automatic = new ItemPickerDialog.Item();
        automatic.setLabel("Automatic");
        automatic.setValue("Automatic");
        if ((charsetName == null) || "Automatic".equals(charsetName)) {
            automatic.setSelected(true);
        }
        items.add(automatic);

        // availableCharsets returns a map sorted by canonical name, so the entries after
        // "Automatic" come in that order.
        Map<String, Charset> map = Charset.availableCharsets();
        for (Charset charset : map.values()) {
            ItemPickerDialog.Item item = new ItemPickerDialog.Item();
            item.setLabel(charset.displayName());
            // The value is the canonical name, which onPickerResult later passes to
            // Charset.forName.
            item.setValue(charset.name());

            if (charset.name().equals(charsetName)) {
                item.setSelected(true);
            }

            items.add(item);
        }

        ItemPickerDialog dialog = new ItemPickerDialog();
        dialog.setItems(items);
        // This picker is given 101, the number onPickerResult treats as an encoding choice.
        dialog.setSelectedIndex(101);
        dialog.setListener(new ItemPickerDialog.SelectListener() {
            @Override
            public void onSelect(int requestCode, ItemPickerDialog.Item item) {
                onPickerResult(requestCode, item);
            }
        });

        dialog.show(getParentFragmentManager(), "ItemPickerFragment");
    }

    /**
     * Offers even sizes from 12 to 40, fifteen entries, and marks the stored size or the default
     * 16.
     */
    private void showFontSizePicker() {
        ArrayList<ItemPickerDialog.Item> items = new ArrayList<>();
        String size = AppPreferences.getString2("FONT_SIZE");

        if (size == null) {
            size = "16";
        }

        for (int i = 12; i <= 40; i += 2) {
            ItemPickerDialog.Item item = new ItemPickerDialog.Item();
            String label = String.valueOf(i);
            item.setLabel(label);
            item.setValue(label);

            // A stored value outside that list, such as "15", leaves no entry marked.
            if (size.equals(label)) {
                item.setSelected(true);
            }

            items.add(item);
        }

        ItemPickerDialog dialog = new ItemPickerDialog();
        dialog.setItems(items);
        // This picker is given 102, the number onPickerResult treats as a font size.
        dialog.setSelectedIndex(102);
        dialog.setListener(new ItemPickerDialog.SelectListener() {
            @Override
            public void onSelect(int requestCode, ItemPickerDialog.Item item) {
                onPickerResult(requestCode, item);
            }
        });

        dialog.show(getParentFragmentManager(), "ItemPickerFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds2.textEditorDialog, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Set before the superclass handles dismissal so any pending load result sees the flag and
        // leaves the view alone.
        dismissed = true;

        super.onDismiss(dialogInterface);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Remote files are read from their cache copy, so filePath and saveFile's local branch use
        // the same path only for local and MediaStore servers.
        if (ProtocolType.ProtocolTypeLocal.equals(server.getProtocolType()) ||
                ProtocolType.ProtocolTypeMediaStore.equals(server.getProtocolType())) {
            filePath = metadata.getNormalizedPath();
        } else {
            FileEntry cache = FileSystemFactory.toCachePath(metadata, server);
            filePath = cache.getNormalizedPath();
        }

        setTitleText(metadata.getName());

        ImageButton closeButton = view.findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        final ImageButton editButton = view.findViewById(ViewIds.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Second press saves and returns the button to its edit icon; first press makes
                // the editor focusable and turns the button into a save icon.
                if (editing) {
                    saveFile();
                    editButton.setImageResource(DrawableIds.iconEdit);
                    editing = false;
                } else {
                    final EditText textEditor = getView().findViewById(ViewIds.textEditor);
                    textEditor.setFocusable(true);
                    textEditor.setFocusableInTouchMode(true);
                    editButton.setImageResource(DrawableIds.iconSave);
                    editing = true;
                }
            }
        });

        ImageButton optionsButton = view.findViewById(ViewIds.optionsButton);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(MenuIds2.textEditorMenu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == ViewIds.menuShare) {
                            shareFile(filePath, getMimeType(filePath));
                        } else if (menuItem.getItemId() == ViewIds.menuOpenWith) {
                            openFile(filePath, getMimeType(filePath));
                        } else if (menuItem.getItemId() == ViewIds.menuEncoding) {
                            showEncodingPicker();
                        } else if (menuItem.getItemId() == ViewIds.menuFontSize) {
                            showFontSizePicker();
                        }

                        return true;
                    }
                });

                popupMenu.show();
            }
        });

        // "Automatic" runs detection; a named charset is used if the runtime knows it, while an
        // unknown name or no preference leaves charset null and falls through to detection below.
        String charsetName = AppPreferences.getString2("TEXT_ENCODING");
        if (charsetName != null) {
            if ("Automatic".equals(charsetName)) {
                charset = detectCharset(filePath);
            } else {
                try {
                    charset = Charset.forName(charsetName);
                } catch (Exception e) {
                }
            }
        }

        if (charset == null) {
            charset = detectCharset(filePath);
        }

        // Must follow the charset choice: loadFile decodes with the charset field as soon as its
        // task runs.
        lineSeparator = detectLineSeparator(filePath);
        loadFile(filePath);
    }
}
