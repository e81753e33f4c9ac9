/*
 * Builds one connection's settings form: onCreateView picks a layout by protocol type and
 * onViewCreated wires it and fills it. saveConnection checks the host or URL, copies the form into
 * the connection's settings map, adds or updates the connection in ConnectionStore and tells
 * MainActivity. The switch and picker handlers write their choice into the settings map as soon as
 * it is made, before any save. For new Samba, FTP and SFTP connections a network scan calls back
 * with the servers it finds. Tapping a found server opens a connect menu that builds and stores a
 * separate connection. The scan callbacks share the dismissed flag and the scanner field with
 * onDismiss, so results that arrive after the dialog closes are dropped.
 */
package com.alrinex.fileexplorer.ui.settings;

import lib.files.util.Util;
import lib.files.core.Connection;
import lib.files.core.Connection.ServerOs;
import lib.files.core.FileItem;
import lib.files.core.ProtocolType;
import lib.files.core.R;
import lib.files.core.store.ConnectionStore;
import lib.files.core.net.NetworkState;
import lib.files.core.net.PortScanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.alrinex.fileexplorer.nbt.FoundNewServersHandler;
import com.alrinex.fileexplorer.nbt.NbtInfo;
import com.alrinex.fileexplorer.nbt.NbtScanner;
import com.alrinex.fileexplorer.ui.MainActivity;
import com.alrinex.fileexplorer.ui.picker.ItemPickerFragment;
import com.alrinex.fileexplorer.ui.picker.LocalFilePickerFragment;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Dialog that creates or edits one Connection. The layout depends on the protocol type. For new
 * Samba, FTP and SFTP connections it scans the network and lists the servers it finds. Saving
 * copies the form into the connection's settings map and stores it through ConnectionStore. Set
 * connection before the view is created, because onViewCreated closes the dialog when it is
 * missing.
 */
public class ConnectionSettingsFragment extends DialogFragment {
	
	/**
	 * Decides whether the form is filled from stored values or left empty with a network scan. On
	 * save it also decides between ConnectionStore.update and add. Set it before the dialog is
	 * shown.
	 */
	public boolean editing = false;
	/**
	 * The connection being built or edited. Its protocol type picks the layout and every branch
	 * below, and its settings map receives the form's values.
	 */
	public Connection connection = null;
	/**
	 * Server kind chosen before opening; null means none. It selects the Redfish scan and default
	 * port, the icon on Samba scan rows, and the SMB_SERVER_OS_TYPE value written on save.
	 */
	public ServerOs serverOs = null;
    /**
     * Rows added for found servers, kept so clearScanItems can remove the previous Samba scan
     * result before the next one is drawn.
     */
    private List<View> scanItems = new ArrayList<>();
    /**
     * Set in onDismiss and checked by every scan callback, so results that arrive after the dialog
     * has closed do not touch its view.
     */
    private boolean dismissed = false;
    /**
     * Holds only the Samba network scanner, so onDismiss can cancel it; port scanners are never
     * stored here.
     */
    private NbtScanner scanner = null;
    /**
     * The footer row last added by addFooter, kept so removeFooter can take it out before a new
     * result list is drawn.
     */
    private View footerView = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A window feature has to be requested before the dialog gets its content view, which the
		// superclass has not set at this point. This call removes the window's title bar.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (dialog.getWindow() != null) {
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		return dialog;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			Bundle savedInstanceState) {
		// A missing connection still gets a layout, the cloud one, so that onViewCreated runs and
		// can dismiss the dialog. WebDAV and OwnCloud share one layout. Any type not listed also
		// gets the cloud layout, and saveConnection reads only the display name for those types.
		if (connection != null) {
			if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeSamba)) {
				return inflater.inflate(R.layout.conn_settings_smb, container, false);
			} else if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeWebdav) || connection.getProtocolType().equals(ProtocolType.ProtocolTypeOwnCloud)) {
				return inflater.inflate(R.layout.conn_settings_webdav, container, false);
			} else if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeFTP)) {
				return inflater.inflate(R.layout.conn_settings_ftp, container, false);
			} else if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeSFTP)) {
				return inflater.inflate(R.layout.conn_settings_sftp, container, false);
			} else {
				return inflater.inflate(R.layout.conn_settings_cloud, container, false);
			}
		}
		return inflater.inflate(R.layout.conn_settings_cloud, container, false);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
        dismissed = true;
        // The field is read into a local once, then checked and cancelled. Only an NbtScanner
        // started by startScan is cancelled; port scans keep running and are silenced by the
        // dismissed flag alone.
        NbtScanner sc = scanner;
        if (sc != null) {
            sc.cancelScan();
        }
	}
	
    /**
     * Starts a Samba neighbourhood scan that reports through the handler. Redfish uses its own
     * scan call and every other kind the general one; both handle results the same way. Each
     * non-empty result replaces the whole list: the loading footer, the plain footer and the old
     * rows are removed, one row is added per server, and the footer goes back last so it stays at
     * the bottom. Empty results are ignored, so the loading footer stays until something is found.
     */
    private void startScan() {
    	if (this.serverOs == ServerOs.Redfish) {
    		NbtScanner scanner = new NbtScanner();
	        scanner.scanNetworkRedfish(new FoundNewServersHandler() {
	            @Override
	            public void updateKnownServers(NbtInfo[] nasList) {
	                if (nasList.length > 0 && !dismissed) {
	                    removeLoadingFooter();
	                    removeFooter();
	                    clearScanItems();
	                    for (NbtInfo nas : nasList) {
	                        addNasItem(nas);
	                    }
	                    addFooter();
	                }
	            }
	        });
	        // Stored only after the scan is started, so onDismiss can cancel it; a dismiss before
	        // this assignment finds no scanner to cancel.
	        this.scanner = scanner;
    	} else {
	        NbtScanner scanner = new NbtScanner();
	        scanner.scanNetwork(new FoundNewServersHandler() {
	            @Override
	            public void updateKnownServers(NbtInfo[] nasList) {
	                if (nasList.length > 0 && !dismissed) {
	                    removeLoadingFooter();
	                    removeFooter();
	                    clearScanItems();
	                    for (NbtInfo nas : nasList) {
	                        addNasItem(nas);
	                    }
	                    addFooter();
	                }
	            }
	        });
	        this.scanner = scanner;
    	}
    }

    /**
     * Looks for FTP servers on ports 21 and 990. Unlike the Samba scan, each non-empty result is
     * appended by addFoundServers without clearing earlier rows and without touching any footer.
     */
    private void scanFtpServers() {
        PortScanner scanner = new PortScanner();
        scanner.scanPorts(new int[] {21, 990}, new FoundNewServersHandler() {
            @Override
            public void updateKnownServers(NbtInfo[] nasList) {
                if (nasList.length > 0 && !dismissed) {
                    addFoundServers(nasList);
                }
            }
        });
    }
    
    /**
     * Works like scanFtpServers but probes only port 22, and addFoundServers marks those rows as
     * SFTP.
     */
    private void scanSftpServers() {
        PortScanner scanner = new PortScanner();
        scanner.scanPorts(new int[] {22}, new FoundNewServersHandler() {
            @Override
            public void updateKnownServers(NbtInfo[] nasList) {
                if (nasList.length > 0 && !dismissed) {
                    addFoundServers(nasList);
                }
            }
        });
    }
    
    /**
     * Adds one clickable row for each server a port scan found. The label is the name and port
     * joined by a colon: a server named nas on port 990 shows as nas:990 with the FTP icon and the
     * 990 description. A port other than 21, 990 or 22 keeps the FTP icon with an empty
     * description. Each row goes into scanItems as well as the table.
     */
    private void addFoundServers(NbtInfo[] nasList) {
        for (final NbtInfo nas : nasList) {
            TableLayout table = (TableLayout) getView().findViewById(R.id.conn_settings_table_scan);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View cellView = inflater.inflate(R.layout.conn_settings_scan_item, null);
            TextView server = (TextView) cellView.findViewById(R.id.conn_settings_server);
            server.setText(nas.computerName + ":" + nas.port);
            int iconRes = R.drawable.ftp;
            TextView testView = (TextView) cellView.findViewById(R.id.conn_settings_server_ip);
            String desc;
            if (nas.port == 21) {
                iconRes = R.drawable.ftp;
                desc = getResources().getString(R.string.conn_settings_found_21_server_desc);
            } else if (nas.port == 990) {
                iconRes = R.drawable.ftp;
                desc = getResources().getString(R.string.conn_settings_found_990_server_desc);
            } else if (nas.port == 22) {
                iconRes = R.drawable.sftp;
                desc = getResources().getString(R.string.conn_settings_found_22_server_desc);
            } else {
                desc = "";
            }
            ImageView icon = (ImageView) cellView.findViewById(R.id.conn_settings_server_icon);
            icon.setImageResource(iconRes);
            testView.setText(desc);

            // Tapping a row opens the connect menu, which builds a connection from this server's
            // name, ip and port.
            cellView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConnectOptions(nas);
                }
            });
            scanItems.add(cellView);
            table.addView(cellView);
        }
    }

	/**
	 * Adds one row for a server from the Samba scan, showing its name above its ip. The icon comes
	 * from the dialog's serverOs, not from the found server. Linux and Unix share one icon, and a
	 * null or unlisted kind keeps the generic one.
	 */
	private void addNasItem(final NbtInfo nas) {
		TableLayout table = (TableLayout)getView().findViewById(R.id.conn_settings_table_scan);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View cellView = inflater.inflate(R.layout.conn_settings_scan_item, null);

        int iconRes = R.drawable.nas;
        ServerOs serverOs = this.serverOs;
        if (serverOs != null) {
            if (serverOs.equals(ServerOs.Windows)) {
                iconRes = R.drawable.windows;
            } else if (serverOs.equals(ServerOs.Mac)) {
                iconRes = R.drawable.macos;
            } else if (serverOs.equals(ServerOs.Linux) || serverOs.equals(ServerOs.Unix)) {
                iconRes = R.drawable.linux;
            } else if (serverOs.equals(ServerOs.Redfish)) {
                iconRes = R.drawable.redfish;
            }
        }
        ImageView icon = (ImageView) cellView.findViewById(R.id.conn_settings_server_icon);
        icon.setImageResource(iconRes);

        TextView server = (TextView) cellView.findViewById(R.id.conn_settings_server);
        server.setText(nas.computerName);
        TextView testView = (TextView) cellView.findViewById(R.id.conn_settings_server_ip);
        testView.setText(nas.ip);
		
		cellView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showConnectOptions(nas);
			}
		});
		scanItems.add(cellView);
		table.addView(cellView);
	}
	
	/**
	 * Removes only the rows recorded in scanItems and leaves the header and footers in place. It
	 * then empties the list so the same rows are not removed twice.
	 */
	private void clearScanItems() {
		TableLayout table = (TableLayout)getView().findViewById(R.id.conn_settings_table_scan);
		for (int i = 0; i < scanItems.size();i++) {
			View item = scanItems.get(i);
			if (item != null) {
				table.removeView(item);
			}
		}
		scanItems.clear();
	}
	
	/**
	 * Appends the footer row at the current end of the table and remembers it for removeFooter.
	 * Only the startScan callbacks and the editing Samba path call this.
	 */
	private void addFooter() {
		TableLayout table = (TableLayout)getView().findViewById(R.id.conn_settings_table_scan);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View cellView = inflater.inflate(R.layout.conn_settings_footer, null);
		table.addView(cellView);
		this.footerView = cellView;
	}
	
	/**
	 * Removes the remembered footer if there is one. footerView still points at it afterwards; the
	 * next addFooter replaces it.
	 */
	private void removeFooter() {
		TableLayout table = (TableLayout)getView().findViewById(R.id.conn_settings_table_scan);
		View foot = this.footerView;
		if (foot != null) {
			table.removeView(foot);
		}
	}
	
	/**
	 * Appends the loading footer for a running Samba scan. No reference to it is kept, so
	 * removeLoadingFooter finds it by id.
	 */
	private void addLoadingFooter() {
		TableLayout table = (TableLayout)getView().findViewById(R.id.conn_settings_table_scan);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View cellView = inflater.inflate(R.layout.conn_settings_footer_loading, null);
		table.addView(cellView);
	}
	
	/**
	 * Searches the whole view for the loading row by id. A null result means it was never added or
	 * is already gone, and the call then does nothing.
	 */
	private void removeLoadingFooter() {
		TableLayout table = (TableLayout)getView().findViewById(R.id.conn_settings_table_scan);
		View loading = getView().findViewById(R.id.conn_settings_footer_loading);
		if (loading != null) {
			table.removeView(loading);
		}
	}
	
	/**
	 * Adds the network neighbourhood title row above the scan results. It is called once, before
	 * the loading footer, for a new Samba connection.
	 */
	private void addHeader() {
		TableLayout table = (TableLayout)getView().findViewById(R.id.conn_settings_table_scan);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View cellView = inflater.inflate(R.layout.conn_settings_header, null);
		TextView view = (TextView)cellView.findViewById(R.id.conn_settings_table_header_title);
		view.setText(R.string.conn_settings_network_neighbourhood);
		table.addView(cellView);
	}
	
	/**
	 * Wires the controls for the chosen protocol. When editing, it fills the form from the stored
	 * settings; for a new Samba, FTP or SFTP connection it prepares the list and starts a network
	 * scan if the device is connected. Back and save are wired before the null check, so they are
	 * set even on a dialog that is about to close.
	 */
	@Override
    public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(parentView, savedInstanceState);
        
		ImageButton button = (ImageButton) getView().findViewById(R.id.conn_settings_back);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		button = (ImageButton) getView().findViewById(R.id.conn_settings_save);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveConnection();
			}
		});
		
		// Without a connection there is nothing to edit or save, so the dialog closes right after
		// it is shown.
		if (this.connection == null) {
			dismiss();
			return;
		}
		// FTP layout: the protocol and charset buttons open pickers, and the transfer mode is a
		// switch of two radio buttons whose handlers restyle them and store the mode.
		if (this.connection.getProtocolType().equals(ProtocolType.ProtocolTypeFTP)) {
		    Button ftpType = (Button) getView().findViewById(R.id.conn_settings_ftp_protocol);
		    ftpType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFtpProtocolPicker();
                }
            });
		    
		    Button charsetBtn = (Button)getView().findViewById(R.id.conn_settings_server_charset);
		    charsetBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCharsetPicker();
				}
			});
		    
		    RadioButton activeModeBtn = (RadioButton)getView().findViewById(R.id.conn_settings_transfer_active);
            RadioButton passiveModeBtn = (RadioButton)getView().findViewById(R.id.conn_settings_transfer_passive);
            if (activeModeBtn != null && passiveModeBtn != null) {
                activeModeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onTransferModeClick(view);
                    }
                });
                passiveModeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onTransferModeClick(view);
                    }
                });
            }
            // A missing or empty FTP_PASSIVE_MODE means passive; any value other than true, in any
            // case, means active. Either select call also writes the value back into settings, so
            // a new connection gets FTP_PASSIVE_MODE set to true here.
            String ftpPassiveMode = connection.getSettings().get("FTP_PASSIVE_MODE");
            if (ftpPassiveMode == null || ftpPassiveMode.isEmpty()) {
                selectPassiveMode();
            } else {
                if (ftpPassiveMode.equalsIgnoreCase("true")) {
                    selectPassiveMode();
                } else {
                    selectActiveMode();
                }
            }
		} else if (this.connection.getProtocolType().equals(ProtocolType.ProtocolTypeSFTP)) {
		    // SFTP layout: a charset picker plus a two-way switch between password logon and key
		    // file logon.
		    Button charsetBtn = (Button)getView().findViewById(R.id.conn_settings_server_charset);
            charsetBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCharsetPicker();
                }
            });
            RadioButton normalLogonBtn = (RadioButton)getView().findViewById(R.id.conn_settings_logontype_normal);
            RadioButton keyfileLogonBtn = (RadioButton)getView().findViewById(R.id.conn_settings_logontype_keyfile);
            if (normalLogonBtn != null && keyfileLogonBtn != null) {
                normalLogonBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onLogonTypeClick(view);
                    }
                });
                keyfileLogonBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onLogonTypeClick(view);
                    }
                });
            }
            // A missing or empty logon type selects normal logon and stores it. An unknown value
            // selects neither, so the switch, the key file row and the password title stay as the
            // layout defines them.
            String logonType = connection.getSettings().get("SFTP_LOGON_TYPE");
            if (logonType == null || logonType.isEmpty()) {
                selectNormalLogon();
            } else {
                if (logonType.equals("SFTP_LOGON_TYPE_NORMAL")) {
                    selectNormalLogon();
                } else if (logonType.equals("SFTP_LOGON_TYPE_KEY")) {
                    selectKeyfileLogon();
                }
            }
            // Tapping the key file field opens a local file picker. The first picked file's path
            // is shown and stored under SFTP_KEY_PATH at once; an empty selection or an empty path
            // changes nothing.
            TextView privatekeyfile = (TextView) getView().findViewById(R.id.conn_settings_privatekeyfile);
            if (privatekeyfile != null) {
                privatekeyfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LocalFilePickerFragment picker = new LocalFilePickerFragment();
                        picker.setListener(new LocalFilePickerFragment.LocalFilePickedListener() {
                            @Override
                            public void filesSelected(List<FileItem> items) {
                                if (items != null && items.size() >= 1) {
                                    FileItem item = items.get(0);
                                    String path = item.getPath();
                                    Util.log("Selected: " + path);
                                    if (Util.isEmpty(path)) {
                                        return;
                                    }
                                    ((TextView) getView().findViewById(R.id.conn_settings_privatekeyfile)).setText(path);
                                    connection.getSettings().put("SFTP_KEY_PATH", path);
                                }
                            }
                        });
                        picker.show(getFragmentManager(), LocalFilePickerFragment.TAG);
                    }
                });
            }
		}
		// Editing fills the form from stored settings. Each populate method matches the layout
		// that onCreateView chose for the same type.
		if (this.editing) {
			if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeSamba)) {
				populateSmbForm();
			} else if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeFTP)) {
                populateFtpForm();
			} else if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeSFTP)) {
			    populateSftpForm();
            } else if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeWebdav) || connection.getProtocolType().equals(ProtocolType.ProtocolTypeOwnCloud)) {
				populateWebdavForm();
			} else {
				populateDisplayName();
			}
			// An edited Samba connection shows no scan but still gets the footer row at the end of
			// the table.
			if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeSamba)) {
				addFooter();
			}
		} else {
			if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeSamba)) {
				addHeader();
                // For a new Redfish Samba connection the port field starts at 20445.
                // saveConnection later stores it as SMB_SERVER_PORT like a typed port.
                if (this.serverOs == ServerOs.Redfish) {
                    EditText smbPort = (EditText) getView().findViewById(R.id.conn_settings_port);
                    smbPort.setText("20445");
                }
				// Scans start only when NetworkState reports a connection. Offline, the Samba list
				// shows just the header, with no loading footer.
				if (NetworkState.isConnected()) {
					addLoadingFooter();
					// The scan starts after the loading footer is added, so the first non-empty
					// result can remove that footer.
					startScan();
				}
			} else if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeFTP)) {
                if (NetworkState.isConnected()) {
                    scanFtpServers();
                }
            } else if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeSFTP)) {
                if (NetworkState.isConnected()) {
                    scanSftpServers();
                }
            }
		}
    }
	
	/**
	 * Styles the left half of the logon switch as selected, with opaque white text on the selected
	 * background, and gives the other half plain blue text. It then hides the key file row and its
	 * separator, labels the secret field as a password and stores the normal logon type.
	 */
	private void selectNormalLogon() {
        RadioButton normalLogonBtn = (RadioButton)getView().findViewById(R.id.conn_settings_logontype_normal);
        RadioButton keyfileLogonBtn = (RadioButton)getView().findViewById(R.id.conn_settings_logontype_keyfile);
        normalLogonBtn.setBackground(getResources().getDrawable(R.drawable.twovalueswitch_left_selected_bg));
        normalLogonBtn.setTextColor(0xffffffff);
        keyfileLogonBtn.setBackground(null);
        // setBackground(null) followed by colour 0 leaves the unselected half with a transparent
        // background.
        keyfileLogonBtn.setBackgroundColor(0);
        keyfileLogonBtn.setTextColor(getResources().getColor(R.color.twovalueswitch_blue));

        View keyfileRow = getView().findViewById(R.id.conn_settings_privatekeyfile_row);
        View keyfileRowSep = getView().findViewById(R.id.conn_settings_privatekeyfile_row_sep);
        keyfileRow.setVisibility(View.GONE);
        keyfileRowSep.setVisibility(View.GONE);

        TextView password = (TextView) getView().findViewById(R.id.conn_settings_password_title);
        password.setText(R.string.conn_settings_password);

        connection.getSettings().put("SFTP_LOGON_TYPE", "SFTP_LOGON_TYPE_NORMAL");
    }

    /**
     * Mirror of selectNormalLogon for key file logon: the right half is selected, the key file row
     * is shown and the secret field is relabelled as the key's password.
     */
    private void selectKeyfileLogon() {
        RadioButton normalLogonBtn = (RadioButton)getView().findViewById(R.id.conn_settings_logontype_normal);
        RadioButton keyfileLogonBtn = (RadioButton)getView().findViewById(R.id.conn_settings_logontype_keyfile);
        keyfileLogonBtn.setBackground(getResources().getDrawable(R.drawable.twovalueswitch_right_selected_bg));
        keyfileLogonBtn.setTextColor(0xffffffff);
        normalLogonBtn.setBackground(null);
        normalLogonBtn.setBackgroundColor(0);
        normalLogonBtn.setTextColor(getResources().getColor(R.color.twovalueswitch_blue));

        TextView privatekeyfile = (TextView) getView().findViewById(R.id.conn_settings_privatekeyfile);
        // The select prompt set here is always replaced below. The field ends up showing the
        // stored SFTP_KEY_PATH, or empty text when no path is stored.
        privatekeyfile.setText(R.string.conn_settings_privatekeyfile_select);
        String keyFilePath = connection.getSettings().get("SFTP_KEY_PATH");
        if (Util.isEmpty(keyFilePath)) {
            privatekeyfile.setText("");
        } else {
            privatekeyfile.setText(keyFilePath);
        }
        View keyfileRow = getView().findViewById(R.id.conn_settings_privatekeyfile_row);
        View keyfileRowSep = getView().findViewById(R.id.conn_settings_privatekeyfile_row_sep);
        keyfileRow.setVisibility(View.VISIBLE);
        keyfileRowSep.setVisibility(View.VISIBLE);

        TextView password = (TextView) getView().findViewById(R.id.conn_settings_password_title);
        password.setText(R.string.conn_settings_privatekeypassword);

        connection.getSettings().put("SFTP_LOGON_TYPE", "SFTP_LOGON_TYPE_KEY");
    }
	
	/**
	 * smb settings
	 */
	private void populateSmbForm() {
		// Host and display name are set even when null. Path, port, admin shares box, user and
		// password are set only when stored and non-empty; otherwise the layout defaults stay.
		if (connection == null) {
            return;
        }
        
        Map<String,String> settings = connection.getSettings();
        
        String host = settings.get("HOST");
        TextView hostView = (TextView) this.getView().findViewById(R.id.conn_settings_host_name);
        hostView.setText(host);
        
        String name = connection.getName();
        TextView nameView = (TextView) this.getView().findViewById(R.id.conn_settings_display_name);
        nameView.setText(name);
        
        String path = settings.get("PATH");
        if (!Util.isEmpty(path)) {
            EditText pathView = (EditText) this.getView().findViewById(R.id.conn_settings_path);
            pathView.setText(path);
        }
        
        String port = settings.get("SMB_SERVER_PORT");
        if (!Util.isEmpty(port)) {
            EditText portView = (EditText) this.getView().findViewById(R.id.conn_settings_port);
            portView.setText(port);
        }
        
        String showAdminShares = settings.get("SMB_SHOW_ADMIN_SHARES");
        if (showAdminShares != null && !showAdminShares.isEmpty()) {
            boolean showAdmin = false;
            // Only true, in any case, checks the box; any other non-empty value unchecks it.
            if (showAdminShares.equalsIgnoreCase("true")) {
                showAdmin = true;
            }
            CheckBox view = (CheckBox) this.getView().findViewById(R.id.conn_settings_show_admin_shares);
            view.setChecked(showAdmin);
        }
        
        String smbUser = settings.get("SMB_USER_NAME_KEY");
        if (smbUser != null && !smbUser.isEmpty()) {
            TextView view = (TextView) this.getView().findViewById(R.id.conn_settings_username);
            view.setText(smbUser);
        }
        
        String smbPassword = settings.get("SMB_PASSWORD_KEY");
        if (smbPassword != null && !smbPassword.isEmpty()) {
            TextView view = (TextView) this.getView().findViewById(R.id.conn_settings_password);
            view.setText(smbPassword);
        }
	}
    
    /**
     * Fills the WebDAV-style form: display name and server URL directly, user and password only
     * when non-empty. The SMB_ key names are shared by every protocol in this class.
     */
    private void populateWebdavForm() {
        if (connection == null) {
            return;
        }
        String name = connection.getName();
        TextView nameView = (TextView) this.getView().findViewById(R.id.conn_settings_display_name);
        nameView.setText(name);
        
        Map<String,String> settings = connection.getSettings();
        String url = settings.get("SERVER_URL");
        TextView hostView = (TextView) this.getView().findViewById(R.id.conn_settings_webdav_url);
        hostView.setText(url);
        
        String smbUser = settings.get("SMB_USER_NAME_KEY");
        if (smbUser != null && !smbUser.isEmpty()) {
            TextView view = (TextView) this.getView().findViewById(R.id.conn_settings_username);
            view.setText(smbUser);
        }
        
        String smbPassword = settings.get("SMB_PASSWORD_KEY");
        if (smbPassword != null && !smbPassword.isEmpty()) {
            TextView view = (TextView) this.getView().findViewById(R.id.conn_settings_password);
            view.setText(smbPassword);
        }
    }
    
    /**
     * For any other type only the display name is restored.
     */
    private void populateDisplayName() {
        if (connection == null) {
            return;
        }
        String name = connection.getName();
        TextView nameView = (TextView) this.getView().findViewById(R.id.conn_settings_display_name);
        nameView.setText(name);
    }
    
	/**
	 * Fills the FTP form. A missing, empty or plain protocol shows plain FTP; explicit and
	 * implicit TLS show their own labels. An unknown stored value leaves the button text as the
	 * layout has it.
	 */
	private void populateFtpForm() {
        if (connection == null) {
            return;
        }
        
        Map<String,String> settings = connection.getSettings();
        
        String host = settings.get("HOST");
        TextView hostView = (TextView) this.getView().findViewById(R.id.conn_settings_host_name);
        hostView.setText(host);
        
        String name = connection.getName();
        TextView nameView = (TextView) this.getView().findViewById(R.id.conn_settings_display_name);
        nameView.setText(name);
        
        String path = settings.get("PATH");
        if (!Util.isEmpty(path)) {
            EditText pathView = (EditText) this.getView().findViewById(R.id.conn_settings_path);
            pathView.setText(path);
        }
        String ftpProtocol = settings.get("FTP_PROTOCOL");
        Button ftpProtocolView = (Button) this.getView().findViewById(R.id.conn_settings_ftp_protocol);
        if (ftpProtocol == null || ftpProtocol.isEmpty() || ftpProtocol.equals("FTP_PROTOCOL_PLAIN")) {
            ftpProtocol = "FTP_PROTOCOL_PLAIN";
            ftpProtocolView.setText(R.string.conn_settings_ftp_protocol_plain_ftp);
        } else if (ftpProtocol.equals("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS")) {
            ftpProtocolView.setText(R.string.conn_settings_ftp_protocol_explicit_ftps);
        } else if (ftpProtocol.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
            ftpProtocolView.setText(R.string.conn_settings_ftp_protocol_implicit_ftps);
        }
        
        // The charset defaults to UTF-8 on screen only; nothing is written back to settings here.
        String charset = settings.get("SERVER_CHARSET");
        if (charset == null || charset.isEmpty()) {
            charset = "UTF-8";
        }
        Button charsetView = (Button)this.getView().findViewById(R.id.conn_settings_server_charset);
        charsetView.setText(charset);
        
        // FTP also stores its port under SMB_SERVER_PORT. With no stored port the field follows
        // the protocol: plain or explicit TLS gives 21 and implicit TLS gives 990. A connection
        // holding only FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS therefore shows 990.
        String port = settings.get("SMB_SERVER_PORT");
        EditText portView = (EditText) this.getView().findViewById(R.id.conn_settings_port);
        if (!Util.isEmpty(port)) {
            portView.setText(port);
        } else {
            if (ftpProtocol.equals("FTP_PROTOCOL_PLAIN") ||
                    ftpProtocol.equals("FTP_PROTOCOL_EXPLICIT_TLS_IF_AVAIL") ||
                    ftpProtocol.equals("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS")) {
                portView.setText("21");
            } else if (ftpProtocol.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
                portView.setText("990");
            }
        }
        
        String smbUser = settings.get("SMB_USER_NAME_KEY");
        if (smbUser != null && !smbUser.isEmpty()) {
            TextView view = (TextView) this.getView().findViewById(R.id.conn_settings_username);
            view.setText(smbUser);
        }
        String smbPassword = settings.get("SMB_PASSWORD_KEY");
        if (smbPassword != null && !smbPassword.isEmpty()) {
            TextView view = (TextView) this.getView().findViewById(R.id.conn_settings_password);
            view.setText(smbPassword);
        }
    }

    /**
     * Fills the SFTP form the way populateFtpForm does, without a protocol choice: the charset
     * defaults to UTF-8 and a missing port shows 22.
     */
    private void populateSftpForm() {
        if (connection == null) {
            return;
        }

        Map<String,String> settings = connection.getSettings();

        String host = settings.get("HOST");
        TextView hostView = (TextView) this.getView().findViewById(R.id.conn_settings_host_name);
        hostView.setText(host);

        String name = connection.getName();
        TextView nameView = (TextView) this.getView().findViewById(R.id.conn_settings_display_name);
        nameView.setText(name);

        String path = settings.get("PATH");
        if (!Util.isEmpty(path)) {
            EditText pathView = (EditText) this.getView().findViewById(R.id.conn_settings_path);
            pathView.setText(path);
        }

        String charset = settings.get("SERVER_CHARSET");
        if (charset == null || charset.isEmpty()) {
            charset = "UTF-8";
        }
        Button charsetView = (Button)this.getView().findViewById(R.id.conn_settings_server_charset);
        charsetView.setText(charset);

        String port = settings.get("SMB_SERVER_PORT");
        EditText portView = (EditText) this.getView().findViewById(R.id.conn_settings_port);
        if (!Util.isEmpty(port)) {
            portView.setText(port);
        } else {
            portView.setText("22");
        }

        String smbUser = settings.get("SMB_USER_NAME_KEY");
        if (smbUser != null && !smbUser.isEmpty()) {
            TextView view = (TextView) this.getView().findViewById(R.id.conn_settings_username);
            view.setText(smbUser);
        }
        String smbPassword = settings.get("SMB_PASSWORD_KEY");
        if (smbPassword != null && !smbPassword.isEmpty()) {
            TextView view = (TextView) this.getView().findViewById(R.id.conn_settings_password);
            view.setText(smbPassword);
        }

        // Runs after the logon selection in onViewCreated, so this text wins. A missing path shows
        // the select prompt rather than the empty text that selectKeyfileLogon set.
        String keyPath = settings.get("SFTP_KEY_PATH");
        TextView keyPathView = (TextView) this.getView().findViewById(R.id.conn_settings_privatekeyfile);
        if (keyPath != null && !keyPath.isEmpty()) {
            keyPathView.setText(keyPath);
        } else {
            keyPathView.setText(getResources().getText(R.string.conn_settings_privatekeyfile_select));
        }
    }
    
    /**
     * Checks the form for the connection's protocol and copies it into the settings map, then
     * updates or adds the connection in ConnectionStore and closes. A failed check shows an error
     * dialog and returns before anything is stored. For Samba, FTP and SFTP the host check runs
     * first, so a missing host leaves the settings untouched.
     */
    private void saveConnection() {
    	if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeSamba)) {
    		String host = "";
	        TextView view = (TextView) this.getView().findViewById(R.id.conn_settings_host_name);
	        host = view.getText().toString();
	        if (Util.isEmpty(host)) {
				showErrorDialog(R.string.error, R.string.conn_settings_error_missing_host);
				return;
			}
	        Map<String,String> settings = connection.getSettings();
	        settings.put("HOST", host);
	        
	        String name = "";
	        view = (TextView) this.getView().findViewById(R.id.conn_settings_display_name);
	        name = view.getText().toString();
	        // An empty display name falls back to the host text.
	        if (Util.isEmpty(name)) {
				name = host;
			}
	        connection.setName(name);
	        
	        String path = "";
	        view = (TextView) this.getView().findViewById(R.id.conn_settings_path);
	        path = view.getText().toString();
	        // An empty path removes any stored PATH instead of keeping the old one.
	        if (!Util.isEmpty(path)) {
	            settings.put("PATH", path);
	        } else {
	        	settings.remove("PATH");
	        }
	        
	        String port = "";
	        view = (TextView) this.getView().findViewById(R.id.conn_settings_port);
	        port = view.getText().toString();
	        // The port is stored as typed only when it parses to a value from 0 to 65535. Empty,
	        // non-numeric or out-of-range text, such as 70000, leaves any previously stored
	        // SMB_SERVER_PORT in place.
	        if (!Util.isEmpty(port)) {
	            int iPort = 0;
	            try {
	                iPort = Integer.parseInt(port);
	                if (iPort >= 0 && iPort <= 65535) {
	                    settings.put("SMB_SERVER_PORT", port);
	                }
	            } catch (NumberFormatException e) {}
	        }

			// applySmbSettings copies the admin shares box, user, password and server OS; the
			// scan-row connect menu uses it too.
			this.applySmbSettings(this.connection);
		} else if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeWebdav) || connection.getProtocolType().equals(ProtocolType.ProtocolTypeOwnCloud)) {
			String url = ((EditText)getView().findViewById(R.id.conn_settings_webdav_url)).getText().toString();
			if (Util.isEmpty(url)) {
				showErrorDialog(R.string.error, R.string.conn_settings_error_missing_server_url);
				return;
			} 
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				showErrorDialog(R.string.error, R.string.conn_settings_error_invalid_server_url);
				return;
			}
			this.saveWebdavConnection(this.connection);
			
		} else if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeFTP) || connection.getProtocolType().equals(ProtocolType.ProtocolTypeSFTP)) {
            // FTP and SFTP share one save path: host, name, path and port, then user and password,
            // all under the same setting keys.
            String host = "";
            TextView view = (TextView) this.getView().findViewById(R.id.conn_settings_host_name);
            host = view.getText().toString();
            if (Util.isEmpty(host)) {
                showErrorDialog(R.string.error, R.string.conn_settings_error_missing_host);
                return;
            }
            Map<String,String> settings = connection.getSettings();
            settings.put("HOST", host);
            
            String name = "";
            view = (TextView) this.getView().findViewById(R.id.conn_settings_display_name);
            name = view.getText().toString();
            if (Util.isEmpty(name)) {
                name = host;
            }
            connection.setName(name);
            
            String path = "";
            view = (TextView) this.getView().findViewById(R.id.conn_settings_path);
            path = view.getText().toString();
            if (!Util.isEmpty(path)) {
                settings.put("PATH", path);
            } else {
                settings.remove("PATH");
            }
            
            String port = "";
            view = (TextView) this.getView().findViewById(R.id.conn_settings_port);
            port = view.getText().toString();
            if (!Util.isEmpty(port)) {
                int iPort = 0;
                try {
                    iPort = Integer.parseInt(port);
                    if (iPort >= 0 && iPort <= 65535) {
                        settings.put("SMB_SERVER_PORT", port);
                    }
                } catch (NumberFormatException e) {}
            }

            // Split a host typed as a URL into scheme-less host, port and path
            try {
                if (host.indexOf("/") > 0) {
                    int idx = host.indexOf("://");
                    if (idx > 0) {
                        host = host.substring(idx + 3);
                    }
                    idx = host.indexOf("/");
                    if (idx > 0) {
                        path = Util.joinPath(host.substring(idx), path);
                        host = host.substring(0, idx);
                    }
                    idx = host.indexOf(":");
                    if (idx > 0) {
                        String sport = host.substring(idx + 1);
                        host = host.substring(0, idx);
                        try {
                            int iPort = Integer.parseInt(sport);
                            if (iPort >= 0 && iPort <= 65535) {
                                settings.put("SMB_SERVER_PORT", sport);
                            }
                        } catch (NumberFormatException e) {}
                    }
                    // HOST and PATH are rewritten with the split values; PATH is written here
                    // without the empty check used above.
                    settings.put("HOST", host);
                    settings.put("PATH", path);
                }
            } catch (Exception e) {}

            // User and password are stored even when empty, unlike the populate methods, which
            // skip empty values.
            String username = ((TextView)getView().findViewById(R.id.conn_settings_username)).getText().toString();
            String password = ((TextView)getView().findViewById(R.id.conn_settings_password)).getText().toString();
            settings.put("SMB_USER_NAME_KEY", username);
            settings.put("SMB_PASSWORD_KEY", password);
		} else {
			// Other types take only the display name, which is stored even when empty.
			String displayName = ((EditText)getView().findViewById(R.id.conn_settings_display_name)).getText().toString();
			connection.setName(displayName);
		}
    	// The editing flag picks between update and add. This method never sets the connection's
    	// id.
    	if (editing) {
			ConnectionStore.update(connection);
		} else {
			ConnectionStore.add(this.connection);
		}
		finishWithConnection(connection);
    }
    
    /**
     * Copies the WebDAV-style form into this.connection, the same object that saveConnection
     * passes in; the parameter only picks the default name. An empty name becomes a fixed default
     * for the connection's type. The URL, user and password are stored as typed, even when empty.
     */
    private void saveWebdavConnection(Connection connection) {
    	String name = ((EditText)getView().findViewById(R.id.conn_settings_display_name)).getText().toString();
		if (Util.isEmpty(name)) {
			if (connection.getProtocolType() == ProtocolType.ProtocolTypeOwnCloud) {
				name = "ownCloud";
			} else {
				name = "WebDAV";
			}
		}
		this.connection.setName(name);
		Map<String,String> settings = this.connection.getSettings();
		String url = ((EditText)getView().findViewById(R.id.conn_settings_webdav_url)).getText().toString();
		settings.put("SERVER_URL", url);
		String username = ((TextView)getView().findViewById(R.id.conn_settings_username)).getText().toString();
		String password = ((TextView)getView().findViewById(R.id.conn_settings_password)).getText().toString();
		settings.put("SMB_USER_NAME_KEY", username);
		settings.put("SMB_PASSWORD_KEY", password);
    }


	/**
	 * Tells MainActivity to reload its list after an edit, or to add the new connection. It then
	 * closes this dialog and the target fragment, which must be a NewConnectionFragment when one
	 * is set. A null activity skips the notice, but the dialogs still close.
	 */
	private void finishWithConnection(Connection connection) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			if (editing) {
				activity.refreshConnections();
			} else {
				activity.addConnection(connection);
			}
		}
		dismiss();
		if (this.getTargetFragment() != null) {
			NewConnectionFragment fragment = (NewConnectionFragment) this.getTargetFragment();
			fragment.dismiss();
		}
	}

    /**
     * Shared click handler for the transfer mode switch; a tap that leaves the button unchecked
     * changes nothing.
     */
    private void onTransferModeClick(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        int id = view.getId();
        if (id == R.id.conn_settings_transfer_active) {
            if (checked) {
                selectActiveMode();
            }
        } else if (id == R.id.conn_settings_transfer_passive) {
            if (checked) {
                selectPassiveMode();
            }
        }
    }
    
    /**
     * Shared click handler for the logon switch, with the same rule that an unchecked button
     * changes nothing.
     */
    private void onLogonTypeClick(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        int id = view.getId();
        if (id == R.id.conn_settings_logontype_normal) {
            if (checked) {
                selectNormalLogon();
            }
        } else if (id == R.id.conn_settings_logontype_keyfile) {
            if (checked) {
                selectKeyfileLogon();
            }
        }
    }

    /**
     * Styles the left half as selected and stores FTP_PASSIVE_MODE as false; selectPassiveMode is
     * the mirror that stores true.
     */
    private void selectActiveMode() {
        RadioButton activeModeBtn = (RadioButton)getView().findViewById(R.id.conn_settings_transfer_active);
        RadioButton passiveModeBtn = (RadioButton)getView().findViewById(R.id.conn_settings_transfer_passive);
        activeModeBtn.setBackground(getResources().getDrawable(R.drawable.twovalueswitch_left_selected_bg));
        activeModeBtn.setTextColor(0xffffffff);
        passiveModeBtn.setBackground(null);
        passiveModeBtn.setBackgroundColor(0);
        passiveModeBtn.setTextColor(getResources().getColor(R.color.twovalueswitch_blue));

        connection.getSettings().put("FTP_PASSIVE_MODE", "false");
    }

    private void selectPassiveMode() {
        RadioButton activeModeBtn = (RadioButton)getView().findViewById(R.id.conn_settings_transfer_active);
        RadioButton passiveModeBtn = (RadioButton)getView().findViewById(R.id.conn_settings_transfer_passive);
        passiveModeBtn.setBackground(getResources().getDrawable(R.drawable.twovalueswitch_right_selected_bg));
        passiveModeBtn.setTextColor(0xffffffff);
        activeModeBtn.setBackground(null);
        activeModeBtn.setBackgroundColor(0);
        activeModeBtn.setTextColor(getResources().getColor(R.color.twovalueswitch_blue));

        connection.getSettings().put("FTP_PASSIVE_MODE", "true");
    }

    /**
     * Lists every charset the runtime offers, in the sorted order of availableCharsets, with UTF-8
     * moved to the top. The stored charset, UTF-8 by default, is marked selected by its canonical
     * name. A choice stores the canonical name under SERVER_CHARSET, while the button shows the
     * display name.
     */
    private void showCharsetPicker() {
        ArrayList<ItemPickerFragment.PickerItem> items = new ArrayList<ItemPickerFragment.PickerItem>();
        Map<String,String> settings = this.connection.getSettings();
        
        String charset = settings.get("SERVER_CHARSET");
        if (charset == null || charset.isEmpty()) {
            charset = "UTF-8";
        }
        
        for (Charset val : Charset.availableCharsets().values()) {
            ItemPickerFragment.PickerItem item = new ItemPickerFragment.PickerItem();
            item.setName(val.displayName());
            item.setValue((Object) val.name());
            item.setSelected(val.name().equals(charset));
            // UTF-8 is inserted at index 0, and the other charsets keep their order behind it.
            if (val.name().equals("UTF-8")) {
                items.add(0, item);
            } else {
                items.add(item);
            }
        }

        ItemPickerFragment fragment = new ItemPickerFragment();
        fragment.setItems(items);
        fragment.setPickerType(101);
        fragment.setCallback(new ItemPickerFragment.ItemPickerCallback() {
            @Override
            public void onSelect(int itemIndex, ItemPickerFragment.PickerItem item) {
                if (item != null && item.getValue() != null) {
                    String charset = (String)item.getValue();
                    settings.put("SERVER_CHARSET", charset);
                    Button ftpCharset = (Button)getView().findViewById(R.id.conn_settings_server_charset);
                    ftpCharset.setText(item.getName());
                }
            }
        });
        fragment.show(getFragmentManager(), "ItemPickerFragment");
    }

    /**
     * Offers the three FTP protocol choices: plain, explicit TLS and implicit TLS. The stored
     * protocol, plain by default, is marked as selected.
     */
    private void showFtpProtocolPicker() {
        ArrayList<ItemPickerFragment.PickerItem> items = new ArrayList<ItemPickerFragment.PickerItem>();
        Map<String,String> settings = this.connection.getSettings();

        String charset = settings.get("SERVER_CHARSET");
        if (charset == null || charset.isEmpty()) {
        }

        String ftpProtocol = settings.get("FTP_PROTOCOL");
        if (ftpProtocol == null || ftpProtocol.isEmpty()) {
            ftpProtocol = "FTP_PROTOCOL_PLAIN";
        }

        ItemPickerFragment.PickerItem item = new ItemPickerFragment.PickerItem();
        item.setName(getResources().getString(R.string.conn_settings_ftp_protocol_plain_ftp));
        item.setValue((Object) "FTP_PROTOCOL_PLAIN");
        items.add(item);

        item = new ItemPickerFragment.PickerItem();
        item.setName(getResources().getString(R.string.conn_settings_ftp_protocol_explicit_ftps));
        item.setValue((Object) "FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS");
        items.add(item);

        item = new ItemPickerFragment.PickerItem();
        item.setName(getResources().getString(R.string.conn_settings_ftp_protocol_implicit_ftps));
        item.setValue((Object) "FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS");
        items.add(item);
        
        // Marks the entry whose value equals the stored protocol; a stored value not among the
        // three leaves no entry marked.
        for (ItemPickerFragment.PickerItem val : items) {
            val.setSelected(val.getValue().equals(ftpProtocol));
        }

        ItemPickerFragment fragment = new ItemPickerFragment();
        fragment.setItems(items);
        fragment.setPickerType(103);
        fragment.setCallback(new ItemPickerFragment.ItemPickerCallback() {
            @Override
            public void onSelect(int itemIndex, ItemPickerFragment.PickerItem item) {
                if (item != null && item.getValue() != null) {
                    String ftpProtocol = (String) item.getValue();
                    // The chosen value is stored at once, then the button label and the port field
                    // follow it.
                    settings.put("FTP_PROTOCOL", ftpProtocol);
                    Button ftpProtocolView = (Button)getView().findViewById(R.id.conn_settings_ftp_protocol);
                    if (ftpProtocol.isEmpty() || ftpProtocol.equals("FTP_PROTOCOL_PLAIN")) {
                        ftpProtocol = "FTP_PROTOCOL_PLAIN";
                        ftpProtocolView.setText(R.string.conn_settings_ftp_protocol_plain_ftp);
                    } else if (ftpProtocol.equals("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS")) {
                        ftpProtocolView.setText(R.string.conn_settings_ftp_protocol_explicit_ftps);
                    } else if (ftpProtocol.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
                        ftpProtocolView.setText(R.string.conn_settings_ftp_protocol_implicit_ftps);
                    }

                    // A choice overwrites the port field, even a port typed by hand: plain or
                    // explicit TLS sets 21 and implicit TLS sets 990.
                    EditText portView = (EditText) getView().findViewById(R.id.conn_settings_port);
                    if (ftpProtocol.equals("FTP_PROTOCOL_PLAIN") ||
                            ftpProtocol.equals("FTP_PROTOCOL_EXPLICIT_TLS_IF_AVAIL") ||
                            ftpProtocol.equals("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS")) {
                        portView.setText("21");
                    } else if (ftpProtocol.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
                        portView.setText("990");
                    }
                }
            }
        });
        fragment.show(getFragmentManager(), "ItemPickerFragment");
    }

    /**
     * logon by ip based nbt info
     * @param nas
     */
    private void showConnectOptions(final NbtInfo nas) {
    	// Shows a menu titled with the server name. Choosing an entry builds a new connection with
    	// a fresh random id, stores it with ConnectionStore.add and closes through
    	// finishWithConnection.
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(nas.computerName);
		
		builder.setItems(R.array.connect_as_items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Connection connection = new Connection();
	    		connection.setName(nas.computerName);
	    		connection.setId(UUID.randomUUID().toString());
	            // The port decides the type: 21 gives plain FTP, 990 gives implicit TLS FTP, 22
	            // gives SFTP with normal logon, and any other port gives Samba. A Samba connection
	            // gets the form's admin box, user, password and OS kind through applySmbSettings,
	            // and the Redfish kind also gets port 20445.
	            if (nas.port == 21) {
                    connection.setProtocolType(ProtocolType.ProtocolTypeFTP);
                    connection.getSettings().put("FTP_PROTOCOL", "FTP_PROTOCOL_PLAIN");
                } else if (nas.port == 990) {
                    connection.setProtocolType(ProtocolType.ProtocolTypeFTP);
                    connection.getSettings().put("FTP_PROTOCOL", "FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS");
                } else if (nas.port == 22) {
                    connection.setProtocolType(ProtocolType.ProtocolTypeSFTP);
                    connection.getSettings().put("SFTP_LOGON_TYPE", "SFTP_LOGON_TYPE_NORMAL");
                } else {
                    connection.setProtocolType(ProtocolType.ProtocolTypeSamba);
                    if (serverOs == ServerOs.Redfish) {
                        connection.getSettings().put("SMB_SERVER_PORT", "20445");
                    }
                    applySmbSettings(connection);
                }
	    		Map<String,String> settings = connection.getSettings();
	    		// HOST is the computer name, or the ip when the name is empty. With neither, the
	    		// choice is logged and nothing is stored.
	    		if (!Util.isEmpty(nas.computerName)) {
	    			settings.put("HOST", nas.computerName);
	    		} else {
	    			if (Util.isEmpty(nas.ip)) {
	    				Util.log("lost hostname or ip");
	    				return;
	    			}
	    			settings.put("HOST", nas.ip);
	    		}
				// Entry 0 keeps whatever credentials the connection has so far; entry 1 sets the
				// user to guest with an empty password. Any other entry stores nothing.
				if (which == 0) {
		    		// login as default
					ConnectionStore.add(connection);
					
					finishWithConnection(connection);
				} else if (which == 1) {
					// login as guest
					settings.put("SMB_USER_NAME_KEY", "guest");
					settings.put("SMB_PASSWORD_KEY", "");
					ConnectionStore.add(connection);
					
					finishWithConnection(connection);
				}
			}
		});
		// Cancel just closes the menu, and nothing is stored.
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
    }
    
	/**
	 * Shows an error with a single OK button that only closes the dialog.
	 */
	private void showErrorDialog(@StringRes int titleId, @StringRes int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(titleId);
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.ok, null);
		builder.create().show();
	}

    /**
     * Copies the Samba-specific form state into the given connection: the admin shares box as true
     * or false, the user and password as typed, and the OS kind as a lowercase tag. A null
     * serverOs leaves any stored SMB_SERVER_OS_TYPE unchanged. The map is handed back with
     * setSettings at the end.
     */
    private void applySmbSettings(Connection connection) {
        Map<String,String> settings = connection.getSettings();
        String showAdmin = "false";
        CheckBox adminView = (CheckBox)getView().findViewById(R.id.conn_settings_show_admin_shares);
        if (adminView.isChecked()) {
            showAdmin = "true";
        }
        settings.put("SMB_SHOW_ADMIN_SHARES", showAdmin);

        String username = ((TextView)getView().findViewById(R.id.conn_settings_username)).getText().toString();
        if (username != null) {
            settings.put("SMB_USER_NAME_KEY", username);
        }
        String password = ((TextView)getView().findViewById(R.id.conn_settings_password)).getText().toString();
        if (password != null) {
            settings.put("SMB_PASSWORD_KEY", password);
        }
        
        if (this.serverOs != null) {
            ServerOs serverOs = this.serverOs;
            // Mac maps to darwin, and a kind not listed here is stored as unknown.
            if (serverOs.equals(ServerOs.Windows)) {
                settings.put("SMB_SERVER_OS_TYPE", "windows");
            } else if (serverOs.equals(ServerOs.Mac)) {
                settings.put("SMB_SERVER_OS_TYPE", "darwin");
            } else if (serverOs.equals(ServerOs.Linux)) {
                settings.put("SMB_SERVER_OS_TYPE", "linux");
            } else if (serverOs.equals(ServerOs.Unix)) {
                settings.put("SMB_SERVER_OS_TYPE", "unix");
            } else if (serverOs.equals(ServerOs.Redfish)) {
                settings.put("SMB_SERVER_OS_TYPE", "redfish");
            } else {
                settings.put("SMB_SERVER_OS_TYPE", "unknown");
            }
        }
        connection.setSettings(settings);
    }
}
