/*
 * Shows a dialog that lists one device folder and lets the user pick files, and folders too when
 * allowed, then hands the picked entries to a listener. onCreateView builds the path label, list
 * and buttons; onViewCreated then calls loadEntries, which checks storage permission, asks
 * LocalStorageProvider for the folder's children, sorts them by name and refreshes the adapter.
 * Tapping a folder stacks a new instance of this fragment for that folder on the fragment
 * manager's back stack, copying the selection mode and listener. selectedEntries is shared by the
 * row select buttons, the item click and the confirm button, which is enabled only while that list
 * is non-empty.
 */
package app.dialog;

import app.storage.LocalStorageProvider;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.files.FileTypeResolver;
import app.files.FileUtils2;
import app.filesystem.OperationResult;
import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.sorting.SortOptions.SortField;
import app.sorting.SortOptions.SortOrder;
import app.util.MediaTypes;

public class LocalFilePickerFragment extends DialogFragment 
{
    public static String TAG = "LocalFilePickerFragment" ;

    /**
     * When true a tap toggles one entry in the selection; when false a tap replaces the whole
     * selection with that entry. Read at tap and bind time and copied into each nested picker
     * opened for a subfolder.
     */
    public boolean 	 multiSelect       = false ;
    public boolean 	 allowFolderSelection = false ;
    /**
     * Label for the confirm button, applied in onCreateView only when not empty; otherwise the
     * layout's own text stays.
     */
    public String buttonText = null ;

    /**
     * Folder being listed; when empty, the path label shows a fixed string and loadEntries falls
     * back to the external storage root.
     */
    private String currentPath = "" ;
    private SelectionListener selectionListener = null ;
    /**
     * FileEntry objects read by index in the adapter and item click; loadEntries replaces the list
     * rather than editing it.
     */
    private List entries = new ArrayList() ;

    /**
     * Membership checks and removal rely on FileEntry's equals; the listener receives this same
     * list object, not a copy.
     */
    private List selectedEntries = new ArrayList() ;
    private  BaseAdapter adapter ;
    private  TextView   pathLabel ;
    private  Button     confirmButton ;

    /**
     * Receives the selected FileEntry objects, not path strings, when the confirm button is
     * pressed.
     */
    public interface SelectionListener
    {
        public void onSelected(List paths) ;
    }



    /**
     * Where nested pickers are added and whose back stack the back button pops; chosen in
     * onCreateView.
     */
    private FragmentManager fragmentManager ;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * configuration goes through the public fields and setters instead.
     */
    public LocalFilePickerFragment(){}


    /**
     * Stops early without loading when storage permission is missing. On Android 11 and later it
     * needs all-files access and shows the settings prompt; below that it requests read and write
     * permission with request code 2305. In both cases the list keeps whatever it held.
     */
    private void loadEntries()
    {
        // Default to root of external storage
        if(MediaTypes.isEmpty(currentPath))
        {
            if(Environment.getExternalStorageDirectory()!= null)
                currentPath       = Environment.getExternalStorageDirectory().getPath() ;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if (!Environment.isExternalStorageManager())
            {
                showPermissionDialog();
                return;
            }
        }
        else
        {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(
                        getActivity(),
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        2305
                );
                return;
            }
        }

        try
        {
            FileEntry item = new FileEntry() ;
            item.setPath(currentPath);
            item.setFolder(true); ;

            // For a folder entry, a successful result carries the folder's children as a List in
            // data.
            OperationResult result = new LocalStorageProvider().getInfo(item) ;
            if(result.success && result.data != null)
            {
                // Load Entries
                entries = (List) result.data ;

                //Sort
                FileUtils2.sortFiles(entries, SortField.SortByName, SortOrder.SortOrderAscending);
            }
            else
            {
                // Clears the list on failure so entries from an earlier load are not shown under a
                // path that failed.
                entries = new ArrayList() ;
                Toast.makeText(getActivity(), StringIds.stringLowerL0, Toast.LENGTH_LONG).show(); ;
            }

            // Runs on both branches so the list redraws for the new or emptied entries.
            refreshAdapter() ;
        }
        catch(Exception ex)
        {
            // Exceptions are only logged; the list keeps its previous contents.
            MediaTypes.logException(ex);
        }
    }

    private void refreshAdapter()
    {
        // adapter is created in onCreateView, and loadEntries runs from onViewCreated, so it
        // exists by the time this is called.
        adapter.notifyDataSetChanged() ;
    }

    /**
     * Changes the selection and keeps the confirm button in step. Multi-select with [a]: tapping a
     * gives [] and disables confirm; tapping b gives [a, b]. Single-select with [a]: tapping b
     * gives [b].
     */
    private void updateSelection(FileEntry entry)
    {
        // Folders can only be selected when folder selection is allowed
        if(entry.isFolder() && allowFolderSelection == false)
        {
            // Matches the adapter, which hides the select button on such folder rows.
            return ;
        }

        // Select items
        if(multiSelect)
        {
            if(selectedEntries.contains(entry))
            {
                selectedEntries.remove(entry) ;
            }
            else
            {
                selectedEntries.add(entry) ;
            }
        }
        else
        {
            selectedEntries.clear();
            selectedEntries.add(entry) ;
        }
        // Only multi-select can empty the list here, since single-select always adds one entry.
        if(selectedEntries.size() > 0)
        {
            confirmButton.setEnabled(true);
        }
        else
        {
            confirmButton.setEnabled(false);
        }

        // Redraws so each row's checked or unchecked icon matches the new selection.
        refreshAdapter() ;
    }

    /**
     * Prompts for all-files access. The positive button opens this app's own access page; if that
     * launch throws, it opens the general all-files access list. The negative button just closes
     * the prompt.
     */
    private void showPermissionDialog()
    {
        new AlertDialog.Builder(getContext())
                .setTitle(StringIds.stringA2)
                .setMessage(StringIds.stringB2)
                .setPositiveButton(StringIds.stringC2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try {
                            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            // The package: URI points the settings screen at this app.
                            i.setData(Uri.parse("package:" + getContext().getPackageName()));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } catch (Exception e) {
                            Intent i = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }
                })
                .setNegativeButton(StringIds.stringLowerR, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel
                    }
                })
                .create()
                .show();
    }

    /**
     * A nested picker dismisses its parent dialog so the whole stack of folders closes at once; a
     * top-level picker dismisses itself.
     */
    public void dismissDialog() 
    {
        if(getParentFragment() instanceof DialogFragment)
        {
            ((DialogFragment)getParentFragment()).dismiss();
        }
        else
        {
            this.dismiss();
        }
    }







    /**
     * Takes effect only if called before the view is created, because the path label and the first
     * load both read it then.
     */
    public void setCurrentPath(String path)
    {
        currentPath = path ;
    }

    public void setSelectionListener(SelectionListener selectionListener)
    {
        this.selectionListener = selectionListener ;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Window features must be requested before content is set, so the title bar is removed
        // here, before the dialog gets its view.
        Dialog d =   super.onCreateDialog(savedInstanceState);
        if(d.getWindow() != null) {
            d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return  d  ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Create View
        View dialogView = inflater.inflate(LayoutIds2.layoutO, container, false);

        // Set Path Label
       pathLabel = (TextView) dialogView.findViewById(ViewIds.viewLowerR2);
        // Empty before loadEntries substitutes the storage root, so a top-level picker started
        // without a path shows the fixed label rather than a folder name.
        if(MediaTypes.isEmpty(currentPath))
        {
            pathLabel.setText(StringIds.stringLowerL2);
        }
        else
        {
            // getName keeps the last path segment, e.g. "/storage/emulated/0/Download" shows as
            // "Download".
            File f    = new File(currentPath) ;
            String n  = f.getName() ;
            pathLabel.setText(n);
        }

        // Check if child dialog
        if(getParentFragment() instanceof DialogFragment)
        {
            // Child dialog
            fragmentManager = getFragmentManager();
        }
        else
        {
            // A top-level picker hosts nested pickers in its own child manager; a nested one
            // reuses the manager it was added to, so every level shares one container and one back
            // stack.
            fragmentManager = getChildFragmentManager() ;
        }

        ListView listView = (ListView) dialogView.findViewById(ViewIds.viewLowerP2) ;
        // The adapter reads entries and selectedEntries live, so refreshAdapter is enough after
        // either changes.
        listView.setAdapter(adapter = new BaseAdapter(){

            @Override
            public int getCount() 
            {
                return entries.size();
            }

            @Override
            public Object getItem(int i) 
            {
                return entries.get(i);
            }

            @Override
            public long getItemId(int i)
            {
                // The row position serves as the id; ids are not stable across reloads.
                return i;
            }

            @Override
            public View getView(int i, View v, ViewGroup parent)
            {
                try
                {
                    // Inflate if no view to reuse
                    if (v == null)
                    {
                        // Recycled row views are reused and only inflated when none is offered.
                        v = LayoutInflater.from(getActivity()).inflate(LayoutIds2.layoutP, parent, false);
                    }

                    // Set name
                    TextView textView = (TextView) v.findViewById(ViewIds.viewLowerM2);
                    FileEntry entry    =  (FileEntry)entries.get(i);

                    textView.setText(entry.getName());

                    ImageView imageView = (ImageView) v.findViewById(ViewIds.viewLowerN2);
                    if (entry.isFolder())
                    {
                        imageView.setImageResource(DrawableIds.drawableLowerO);
                    }
                    else
                    {
                        // Files get an icon chosen from their name, folders a fixed folder icon.
                        imageView.setImageResource(FileTypeResolver.getFileTypeIcon(entry.getName()));
                    }

                    ImageView selectButton = (ImageView) v.findViewById(ViewIds.viewLowerO2);
                    // Folders cannot be selected while folder selection is off, so their select
                    // button is hidden.
                    if(entry.isFolder() && allowFolderSelection == false)
                    {
                        selectButton.setVisibility(View.GONE);
                    }
                    else
                    {
                        selectButton.setVisibility(View.VISIBLE);

                        if (selectedEntries.contains(entry))
                        {
                            selectButton.setImageResource(DrawableIds.drawableLowerD);
                        }
                        else
                        {
                            selectButton.setImageResource(DrawableIds.drawableLowerC);
                        }

                        // A fresh listener is set on every bind because a recycled row may now
                        // show a different entry.
                        selectButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                updateSelection(entry);
                            }
                        });
                    }
                }
                catch(Exception ex)
                {
                    MediaTypes.logException(ex);
                }
                return (v);
            }
        });

        // On Click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                //Check Item type
                FileEntry entry    =  (FileEntry)entries.get(pos) ;
                // Tapping a folder row always opens it; a folder can be selected only through its
                // select button.
                if(entry.isFolder())
                {
                    //Create new fragment with path
                    LocalFilePickerFragment  betaFilePickerFragment = new LocalFilePickerFragment() ;

                    //Set allowed selection scenario
                    betaFilePickerFragment.multiSelect = multiSelect ;
                    betaFilePickerFragment.allowFolderSelection = allowFolderSelection ;

                    // Pass listener if any
                    betaFilePickerFragment.setSelectionListener(selectionListener);
                    // The nested picker lists the tapped folder's normalized path.
                    betaFilePickerFragment.setCurrentPath(entry.getNormalizedPath());
                    // Added over this list in the shared container and pushed on the back stack,
                    // so popBackStack brings this level back.
                    fragmentManager.beginTransaction().add(ViewIds.viewLowerJ2, betaFilePickerFragment).addToBackStack(null).commit();

                    //Clear selections and set values
                    selectedEntries.clear();
                    // Leaving a level drops its selection, so confirming in the nested picker
                    // returns only that picker's own picks.
                    confirmButton.setEnabled(false);
                    refreshAdapter();
                }
                else
                {
                    // Tapping a file row acts the same as its select button.
                    updateSelection(entry);
                }

            }

        });

        // Back Listener
        ImageButton button1 = (ImageButton) dialogView.findViewById(ViewIds.viewLowerK2) ;
        button1.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                // A nested picker's back button returns to the parent folder; at the top level it
                // closes the dialog.
                if(getParentFragment() instanceof DialogFragment)
                {
                    // Close related
                    fragmentManager.popBackStack();
                }
                else
                {
                    dismissDialog();
                }
            }
        });

        //cancel Listener
        Button button = (Button) dialogView.findViewById(ViewIds.viewLowerL2) ;
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                // Cancel closes without calling the listener.
                dismissDialog() ;
            }
        });

        // Confirm Listener
        Button button2 = (Button) dialogView.findViewById(ViewIds.viewLowerQ2) ;
        // Kept so updateSelection and folder navigation can enable or disable it.
        confirmButton  = button2 ;
        if(!MediaTypes.isEmpty(buttonText))
        {
            button2.setText(buttonText);
        }
        button2.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                if(selectionListener != null)
                {
                    selectionListener.onSelected(selectedEntries);
                }
                // Closes the whole stack after reporting, whether or not a listener was set.
                dismissDialog() ;
            }
        });

        return dialogView ;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Loading waits until the view exists so adapter and confirmButton are set.
        loadEntries();
    }
}
