/*
 * Shows a dialog listing storage sources (device storage roots, a favorites entry and saved
 * network servers), picked by the four show flags, and opens a ServerListDialog for the tapped
 * source. onCreateView builds the list once through buildItems and shows it with ServerAdapter.
 * The tapped source's dialog is stacked in this fragment's child manager and receives
 * connectionCallback and the title. The back button, the cancel button and cancelling the dialog
 * all call cancelCallback.
 */
package app.dialog;

import app.files.StorageLocations;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.dialog.ServerListDialog.ConnectListener;
import app.dialog.ServerListDialog.DoneCallback;
import app.filesystem.FileSystemFactory;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.storage2.ServerStore;

public class StorageSourceFragment extends DialogFragment
{
    /**
     * These flags are read only in buildItems during onCreateView, so they must be set before the
     * dialog is shown.
     */
    public boolean showLocal		 = true ;
    public boolean showCameraRoll	 = true ;
    public boolean showFavorites	 = true ;
    public boolean showNetwork       = true ;

    /**
     * Stays null until onCreateView fills in a default string; also passed on as the connection
     * dialog's title.
     */
    public String  title           ;

    private ConnectListener 		connectionCallback  ;
    private DoneCallback cancelCallback ;
    private List items ;

    /**
     * Builds sources in order: storage roots in the map's iteration order, then favorites, then
     * saved servers. The camera roll key is skipped when showCameraRoll is false, and
     * showCameraRoll has no effect when showLocal is false.
     */
    private List buildItems() 
    {
        List result = new ArrayList<>() ;

        if(showLocal)
        {
            for (Map.Entry entry : (Set<Map.Entry>) StorageLocations.getStorageRoots(getContext()).entrySet())
            {
                if( "Local~CameraRoll".equals(entry.getKey()) && ! showCameraRoll )
                {
                    continue ;
                }
                // Each storage root key is turned into a connection object by ServerStore.
                result.add( ServerStore.resolveServer((String) entry.getKey() , getContext() ) ) ;
            }
        }
        if(showFavorites)
        {
            result.add( ServerStore.resolveServer("FAVORITE" , getContext() ) ) ;
        }
        if( showNetwork)
        {
            // Saved network servers are appended after the local sources.
            result.addAll(ServerStore.loadServers());
        }
        return result ;
    }

    public void setCancelCallback(DoneCallback cancelCallback)
    {
        this.cancelCallback = cancelCallback ;
    }

    public void setConnectionCallback(ConnectListener connectionCallback)
    {
        this.connectionCallback = connectionCallback ;
    }

    @Override
    public void onCancel(DialogInterface dialog) 
    {
        super.onCancel(dialog) ;
        // Fires on back press or outside touch; dismiss does not trigger onCancel, so the back and
        // cancel buttons call cancelCallback themselves.
        if(cancelCallback != null)
        {
            cancelCallback.onDone();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        Dialog d =   super.onCreateDialog(savedInstanceState);
        if(d.getWindow() != null) 
        {
            d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return  d  ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {

        // Create View
        View dialogView = inflater.inflate(LayoutIds2.layoutQ, container, false);

        if(title == null) 
        {
            title = getString(StringIds.stringZ) ;
        }

        TextView textView = (TextView) dialogView.findViewById(ViewIds.viewLowerW2);
        textView.setText(title);

        items = buildItems();

        ListView listView = (ListView) dialogView.findViewById(ViewIds.viewLowerV2) ;

        ServerAdapter adapter = new ServerAdapter(getActivity()) ;
        adapter.setItems( items ) ;
        listView.setAdapter(adapter);

        // On Click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
            {
                ServerConnection server = (ServerConnection)items.get(pos) ;

                //Remove Previous cached logins
                server.getOptions().remove("SMB_TEMP_LOGIN_NAME_KEY");
                // Clears the temporary SMB login name and password stored in the connection's
                // options before a new connection dialog is opened for it.
                server.getOptions().remove("SMB_TEMP_LOGIN_PASSWD_KEY");

                // Create connection Dialog
                ServerListDialog connection = new ServerListDialog();
                connection.setConnection(server);
                Activity act  = getActivity() ;
                // The connection dialog starts at the root entry that a provider created for this
                // server reports.
                connection.setServer((FileEntry) FileSystemFactory.createProvider(act, server, null).getRoot().data);
                connection.setTitle2(title);
                connection.setListener(connectionCallback);

                FragmentManager fragmentManager  = getChildFragmentManager() ;
                // Stacked on the back stack in this fragment's own container, above the source
                // list.
                fragmentManager.beginTransaction().add(ViewIds.viewLowerS2, connection).addToBackStack(null).commit();
            }

        });


        // Back Item
        ImageButton button1 = (ImageButton) dialogView.findViewById(ViewIds.viewLowerU2) ;
        button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reports the cancel before closing, the same as the cancel button below.
                if(cancelCallback != null)
                {
                    cancelCallback.onDone();
                }
                dismiss();
            }
        });


        //Cancel Button
        Button button2 = (Button) dialogView.findViewById(ViewIds.viewLowerT2) ;
        button2.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                if(cancelCallback != null)
                {
                    cancelCallback.onDone();
                }
                dismiss();
            }
        });


        return dialogView ;

    }
}
