/*
 * Lists the videos and pictures stored on a connected camera device, per camera (0 front, 1 rear)
 * and per kind (0 videos, 1 pictures), and lets the user open, delete, lock or unlock them.
 * loadFiles reuses a fresh RecordStore slot or sends a list request under a progress dialog.
 * onFilesReceived parses the reply, caches it and passes it to showFiles on the UI thread.
 * showFiles makes one list shared by RecordStore.recordings, files and the adapter, and the row
 * handlers then edit that list in place. Each resume reloads, and onPause clears every slot unless
 * a row was just opened for playback.
 */
package app.files;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.xiot.devices.XCDVR1Service;
import com.calrodor.android.xiot.devices.XCamera;
import com.calrodor.android.xiot.devices.XUFSCameraService;
import com.calrodor.android.xiot.devices.XufsCameraController;

import app.dvr.RecordStore;
import app.dvr.RecordedFile;
import app.gps.GpsHelper;
import thumbnail.ThumbnailLoader;
import util.ScreenUtils;
import ui.widget.ItemAdapter;
import ui.widget.ItemList;
import ui.widget.ListItem;
import ui.widget.SwipeMenuCreator;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

import xandroid.swipemenulistview.widget.SwipeMenuListView;

public final class FilesFragment extends BaseFragment implements View.OnClickListener, XufsCameraController.FrameCallback {

    /**
     * Rebuilt by every showFiles call. onPause shuts down its thumbnail executor and onResume
     * gives it a new loader.
     */
    public FileAdapter adapter;
    public SwipeMenuListView listView;
    /**
     * After showFiles this is the same list object as RecordStore.recordings, so removing a row
     * through either one changes what the adapter shows.
     */
    public List<RecordedFile> files;

    /**
     * At most one dialog is kept here. A new request dismisses the previous one, and a delivered
     * list, onPause or the user (it is cancelable) closes it.
     */
    public ProgressDialog progressDialog;
    /**
     * Set just before opening playback so that the onPause that follows keeps the cached lists and
     * the preview; that onPause resets it to false.
     */
    public boolean ignorePause = false;

    public RadioButton btnVideo;
    public RadioButton btnImage;

    public ImageButton switchButton;

    public TextView statusText;

    /**
     * 0 lists videos, locked ones included, and 1 lists pictures. It picks the cache slot table
     * and whether bit 15 is set in the request address.
     */
    public int fileType = 0;
    /**
     * 0 is labelled front and any other value rear. The cache only covers 0 and 1.
     */
    public int cameraId = 0;

    /**
     * Taken from the playback host in onResume. It may be null, which keeps the camera switch
     * hidden.
     */
    public XCamera camera;

    /**************************************************************************/

    public final class FileAdapter extends ItemAdapter {

     	/**
     	 * Built with the camera known when the adapter is created. onResume swaps in a new loader
     	 * because onPause shuts this one's executor down.
     	 */
     	public ThumbnailLoader thumbnailLoader = new ThumbnailLoader(camera);

        public FileAdapter(Context context) {

        }

        @Override
        public long getItemId(int position) {

            return position;

        }

        /**
         * The view type is the file type (0 video, 1 picture, 2 locked video). The swipe menu
         * creator in showFiles uses it to choose each row's actions.
         */
        @Override
        public int getItemViewType(int position) {

            return getItem(position).type;

        }

        /**
         * Reads the fragment's files list directly, so in-place edits appear once
         * notifyDataSetChanged is called.
         */
        @Override
        public RecordedFile getItem(int position) {

            return files.get(position);

        }

        @Override
        public int getCount() {

            return files.size();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

        	// Rows are recycled: a new row stores its ViewHolder as the view tag, and a recycled
        	// row gets it back from there.
        	if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.item_list_file_rtl2, null);

				holder = new ViewHolder(convertView);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}

            RecordedFile file = getItem(position);
        	final String fileName = file.fileName;
        	// A type other than 0, 1 or 2 keeps whatever icon the recycled row had.
        	if (file.type == 0) {
		        holder.iconView.setImageResource(R.drawable.ic_movie_white_48dp);
			} else if (file.type == 1) {
                holder.iconView.setImageResource(R.drawable.ic_image_white_48dp);
            } else if (file.type == 2) {
                holder.iconView.setImageResource(R.drawable.ic_movie_lock_white_48dp);
            }

        	holder.nameView.setText(fileName);

      		// The time is formatted in the default time zone. If formatting fails, the time text
      		// is left unchanged.
      		try {
			    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    String dateString = formatter.format(new Date(file.timeMillis)).toString();
			    holder.timeView.setText(dateString);
		    } catch (Exception e) {
		    }

			// Cleared first so that a recycled row does not show the previous file's thumbnail
			// while the new one loads.
			holder.thumbView.setImageDrawable(null);

			// Thumbnails are requested only when GpsHelper.isVendor6 is false; otherwise the row
			// shows no thumbnail.
			if (!GpsHelper.isVendor6(getPlaybackHost())) {
				ThumbnailLoader loader = this.thumbnailLoader;
				// Records in the loader's map, keyed by this image view, which file number the
				// view now expects. The load for camera, type and number is then queued on the
				// loader's executor.
				loader.imageViews.put(holder.thumbView, new Integer(file.number));
				ThumbnailLoader.ThumbnailRequest request = new ThumbnailLoader.ThumbnailRequest(cameraId, file.type, file.number, holder.thumbView);
				loader.executor.submit(loader.new LoadTask(request));
			}

        	return convertView;

       	}

    	/**
    	 * Holds a row's four views, found once and attached to the row as its tag.
    	 */
    	public final class ViewHolder {
    		public ImageView iconView;
    		public ImageView thumbView;
    		public TextView nameView;
    		public TextView timeView;

    		public ViewHolder(View view) {
    			iconView = (ImageView)view.findViewById(R.id.iv_icon);
    			thumbView = (ImageView)view.findViewById(R.id.iv_thumb);
    			nameView = (TextView)view.findViewById(R.id.tv_name);
    			timeView = (TextView)view.findViewById(R.id.tv_time);

    			view.setTag(this);
    		}
    	}

    }

    /**
     * Converts density-independent pixels using the display metrics and truncates the result. For
     * example, 90 dp at density 2.0 gives 180 px.
     */
    public int dpToPx(int dp) {

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

    }

    /**
     * Shows a cached list when a fresh one exists; otherwise it asks the device for the list.
     * Either way it returns before any list is on screen.
     */
    public void loadFiles() {

		android.util.Log.d("FilesFragment", "loadFile mFileType: " +  this.fileType);
		android.util.Log.d("FilesFragment", "loadFile mCameraId: " +  this.cameraId);

		List<RecordedFile> ff = null;

		Log.d("ContentValues", "cache filetype: " + fileType);

		// Camera ids outside 0 and 1 skip the cache and always go to the device.
		if (cameraId <= 1 && cameraId >= 0) {

			long now = System.currentTimeMillis();

			RecordStore.Slot entry;
			// Slot table A holds videos and table B holds pictures, with one entry per camera.
			if (fileType == 0)
				entry = RecordStore.slotsA[cameraId];
			else
				entry = RecordStore.slotsB[cameraId];

			// a cached list is reused for up to 30 minutes
			if (entry != null && entry.items != null && entry.items.size() > 0 && now - entry.timestamp <= 1800000L)
				ff = entry.items;

		}

		// A null or empty result falls through to a device request. A cached list is shown on the
		// UI thread, and any dialog left from an earlier request is dismissed.
		if (ff != null && ff.size() > 0) {

			final List<RecordedFile> f = ff;

			getActivity().runOnUiThread(new Runnable() {

	    		public void run() {

	    		    showFiles(f);

	    			if (progressDialog != null) {
		    			progressDialog.dismiss();
	    			}

	    		}

	    	});

	    } else {

			final Activity activity= getActivity();
		    String msg = getActivity().getResources().getString(R.string.loading_text);
		    ProgressDialog dialog = new ProgressDialog(activity);
		    final Window window = dialog.getWindow();
		    // The window is made non-focusable before show() and then given the activity's system
		    // UI flags. This way, showing the dialog keeps the activity's fullscreen or immersive
		    // bar state.
		    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			dialog.show();
    		window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());

    		// A dialog still showing from an earlier request gives way to this one.
    		if (progressDialog != null)
    		    progressDialog.dismiss();
    		progressDialog = dialog;

	        // bit 15 selects images, bit 14 the rear camera
	        int address;
	        // Worked values: front videos 0x0000, front pictures 0x8000, rear videos 0x4000, rear
	        // pictures 0xC000. Any cameraId other than 0 is treated as rear here.
	        if (cameraId == 0) {
	            address = fileType == 1 ? 0x8000 : 0;
	        } else {
	            address = fileType == 1 ? 0xC000 : 0x4000;
	        }

	        Log.d("XUFSCamera", String.format("send command %02x %04x", 5, address));
	        // Command 5 carries the address. No list is shown here; the dialog stays until
	        // onFilesReceived, onPause or the user closes it.
	        XUFSCameraService.sendCommand2(5, address, 0, null);

	        // Lets the user back out of the wait with the back key.
	        progressDialog.setCancelable(true);

	    }

    }

	/**
	 * Makes the given list the shared state of RecordStore, this fragment and a new adapter, then
	 * installs the swipe menu and the click handlers. It must run on the UI thread because it
	 * touches the list view.
	 */
	public void showFiles(List<RecordedFile> files) {

		RecordStore.recordings = files;
		this.files = files;
        this.adapter = new FileAdapter(getActivity());
        listView.setAdapter(adapter);

        // For each of the three types, menu index 0 is delete. Index 1 is lock for videos (type 0)
        // or unlock for locked videos (type 2); pictures get only delete. onMenuItemClick reads
        // the index in this order.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

        	@Override
            public void create(ItemList menu) {

            	// the swipe items depend on the row's view type
            	switch (menu.viewType) {

	            	case 2:
		                ListItem delLockedItem = new ListItem(getActivity());
		                // set item background
		                delLockedItem.background = new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25));
		                // set item width
		                delLockedItem.width = dpToPx(90);
		                // set item icon
		                delLockedItem.loadIcon(R.drawable.ic_delete);

		                menu.addItem(delLockedItem);

		                ListItem unlockItem = new ListItem(getActivity());
		                // set item background
		                unlockItem.background = new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE));
		                // set item width
		                unlockItem.width = dpToPx(90);
		                // set item icon
		                unlockItem.loadIcon(R.drawable.ic_lock_open_white_48dp);

		                menu.addItem(unlockItem);

		                break;

	                case 1:
		                ListItem item = new ListItem(getActivity());
		                // set item background
						item.background = new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25));
		                // set item width
		                item.width = dpToPx(90);
		                // set item icon
		                item.loadIcon(R.drawable.ic_delete);

		                menu.addItem(item);

	                    break;

	                case 0:
		                ListItem delItem = new ListItem(getActivity());
		                // set item background
						delItem.background = new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25));
		                // set item width
		                delItem.width = dpToPx(90);
		                // set item icon
		                delItem.loadIcon(R.drawable.ic_delete);

		                menu.addItem(delItem);

		                ListItem lockItem = new ListItem(getActivity());
		                // set item background
		                lockItem.background = new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE));
		                // set item width
		                lockItem.width = dpToPx(90);
		                // set item icon
		                lockItem.loadIcon(R.drawable.ic_lock_white_48dp);

		                menu.addItem(lockItem);

	            	default:
	            		break;

            	}
            }
        };

        // set creator
        listView.setMenuCreator(creator);

        // listen for menu item clicks
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
        	@Override
            public void onMenuItemClick(final int position, int index) {

                Log.d("FilesFragment", "position: " + position);

                RecordedFile ff1 = FilesFragment.this.files.get(position);

                RecordedFile ff;
                int fileType;
                int fileId;

                // Reads the row from RecordStore.recordings. Any failure, such as a stale
                // position, ends the click without action.
                try {
                	ff = RecordStore.recordings.get(position);

	                Log.d("FilesFragment", "file id: " + ff.number);

	                fileType = ff.type;
	                fileId = ff.number;

	                // images are addressed with bit 15 set
	                switch (fileType) {
		                case 1:

				        	// Picture ids get bit 15 set for the device; for example, number 12
				        	// becomes 0x800C. Video and locked ids are sent as they are.
				        	fileId|= 0x00008000;

		                    break;
	                }

	            } catch (Exception e) {

            		return;
				}

                switch (index) {
                case 0:
	                // Locked videos cannot be deleted: the user is told and nothing changes.
	                if (fileType == 2) {
						Toast.makeText(getActivity(), R.string.file_locked, Toast.LENGTH_SHORT).show();
	                	return;
	                }

	                // The row is removed from the shared list, the view is refreshed and the
	                // current tab's cache slot is overwritten. Only then is command 20 sent with
	                // the id.
	                RecordStore.recordings.remove(position);

	                FilesFragment.this.files = RecordStore.recordings;

	                adapter.notifyDataSetChanged();

					RecordStore.setSlot(FilesFragment.this.fileType, cameraId, RecordStore.recordings);

					XUFSCameraService.sendCommand2(20, fileId, 0, null);

                    break;
                case 1:

                	// Locking renames MOVI to LOCK and sets type 2, so the row gets the lock icon
                	// and the unlock menu; unlocking reverses both. The cache is updated so that a
                	// later load keeps the change. Then command 21 or 22 goes out with the plain
                	// file number. Pictures reach neither branch.
                	if (fileType == 0) {
					    ff.fileName = ff.fileName.replace("MOVI", "LOCK");
					    ff.type = 2;

						RecordStore.setSlot(FilesFragment.this.fileType, cameraId, RecordStore.recordings);

					    adapter.notifyDataSetChanged();

					    XUFSCameraService.sendCommand2(21, ff.number, 0, null);
                	} else if (fileType == 2) {
					    ff.fileName = ff.fileName.replace("LOCK", "MOVI");
					    ff.type = 0;

						RecordStore.setSlot(FilesFragment.this.fileType, cameraId, RecordStore.recordings);

					    adapter.notifyDataSetChanged();

					    XUFSCameraService.sendCommand2(22, ff.number, 0, null);
                	}

                	break;
            	}

        }});

        listView.setOnSwipeListener(new SwipeStateListener());
        listView.setOnMenuStateChangeListener(new MenuStateListener());
        // Tapping a row opens the Play page with the file's type, id, camera, position and name,
        // plus the whole current list.
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
		    	@Override
		    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					if (RecordStore.recordings == null)
						return;

					// position indexes RecordStore.recordings, which is the same list the adapter
					// shows.
					RecordedFile ff = RecordStore.recordings.get(position);
					Integer fileId = -1;
					try {
						fileId = Integer.valueOf(ff.number);
					} catch (Exception e) {

					}
					// Only rows with a non-negative number open.
					if (fileId >= 0) {
						String title = getString(R.string.app_name);

						boolean isLive = false;
						Bundle b = new Bundle();
						b.putBoolean("live", isLive);
						b.putInt("type", ff.type);
						b.putInt("id", fileId);
						b.putInt("camera", cameraId);
						b.putInt("pos", position);
						b.putString("title", ff.fileName);
						b.putSerializable("files", (Serializable) RecordStore.recordings);

						// Set before switching pages so that the onPause this causes keeps the
						// caches and the preview.
						ignorePause = true;
						getPlaybackHost().showFragmentWithArgs("Play", b);

					}

	        	}
		});

		listView.setOnItemLongClickListener(new ItemLongClickListener());

	}

	/**
	 * Only the camera switch is handled. It flips cameraId between 0 and 1, updates the label and
	 * reloads; the file kind stays the same.
	 */
	@Override
    public void onClick(View v) {

		Log.d("FilesFragment", "[onClick] " + this.cameraId);

		switch (v.getId()) {

	        case R.id.fab_switch:

	            if (cameraId == 0) {
	            	cameraId = 1;
	            	statusText.setText(R.string.back_camera_text);
	            	loadFiles();
	            } else {
	            	cameraId = 0;
	            	statusText.setText(R.string.front_camera_text);
	            	loadFiles();
	            }

	            break;

		}

    }

    /**
     * Parses a comma-separated reply in which every entry but the last describes a file. The id
     * comes from characters 4 to 7 read as a decimal number, the name from index 13 on, and the
     * type from the first four letters. An entry that is too short or has a non-numeric id is
     * silently skipped.
     */
    @Override
    public void onFilesReceived(byte[] files) {

        if (files != null) {

            Log.d("FilesFragment", "files len: " + files.length);

			ArrayList<RecordedFile> l = new ArrayList<RecordedFile>();

			String files_str = new String(files);

			Log.d("FilesFragment", "Files: " + files_str);

			String[] files_a = files_str.split(",");

			// the last entry holds the file count
			Log.d("FilesFragment", "count: " + files_a[files_a.length - 1]);

			// The last entry, the count, is never parsed. An empty reply splits into one empty
			// entry, so the list stays empty.
			for (int i = 0; i < files_a.length - 1; i++) {

				try {

					int id = Integer.parseInt(files_a[i].substring(4, 8));
					String fileName;

					fileName = files_a[i].substring(13);

					int type;

					if (files_a[i].startsWith("PICT"))
						type = 1;
					else if (files_a[i].startsWith("MOVI"))
						type = 0;
                    else if (files_a[i].startsWith("LOCK"))
						type = 2;
					else
						type = 0; // unknown names are listed as videos

                    RecordedFile f = new RecordedFile(id, type, fileName);

	                Log.d("FilesFragment", "File: " + id + " - " + fileName);

					l.add(f);

				} catch (Exception e) {

				}

			}

            RecordedFile[] f = l.toArray(new RecordedFile[0]);

            ArrayList<RecordedFile> filteredFiles = new ArrayList<RecordedFile>();

            for (final RecordedFile ff : f) {
	    		filteredFiles.add(ff);
            }

            // An empty list leaves the cache as it was but is still shown below.
            if (filteredFiles.size() > 0) {
				Log.d("FilesFragment", "c file type: " + fileType);
		    	// The cache slot comes from the first file's type: pictures or (locked) videos.
		    	RecordStore.setSlot(f[0].type == 1 ? 1 : 0, cameraId, filteredFiles);
			}

     	    Log.d("FilesFragment", "files[]: " + f.toString());

            final List<RecordedFile> ff = filteredFiles;

		    // A reply that comes after the page was left is only cached.
		    Activity activity = getActivity();
		    if (activity == null)
		        return;
		    activity.runOnUiThread(new Runnable() {

    			public void run() {

    			    // Runs on the UI thread, where the dialog from loadFiles is closed as well.
    			    showFiles(ff);

    			    if (progressDialog != null) {

    				    progressDialog.dismiss();

    				}
    			}

			});

		}

    }

    /**************************************************************************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_files, container, false);

		btnVideo = (RadioButton)v.findViewById(R.id.btnVideo);
		btnImage = (RadioButton)v.findViewById(R.id.btnImage);

        listView = (SwipeMenuListView) v.findViewById(R.id.listView);

        RadioGroup radioGroup = (RadioGroup)v.findViewById(R.id.radioGroup);

        // Reloads only when the checked kind differs from fileType, so checking the same button
        // again sends no new request.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (btnVideo.isChecked()) {
                	if (fileType != 0) {
						fileType = 0;
						loadFiles();
                	}
				} else if (btnImage.isChecked()) {
					if (fileType != 1) {
						fileType = 1;
						loadFiles();
					}
                }

            }

        });

		switchButton = (ImageButton) v.findViewById(R.id.fab_switch);
        // Stays hidden until onResume learns whether the device has more than one camera.
        switchButton.setVisibility(View.INVISIBLE);
        switchButton.setOnClickListener(this);

		statusText = (TextView) v.findViewById(R.id.selectText);

        // In fullscreen mode the content is pushed down by the status bar height.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefs.fullscreen", false)) {
            v.setPadding(0, ScreenUtils.getStatusBarHeight(getActivity()), 0, 0);
        }

		return v;

	}

    @Override
    public void onPause() {

        super.onPause();

        Log.d("FilesFragment", "<<onPause>>");

        // Dismissed so that no dialog stays over the next page.
        if (progressDialog != null)
            progressDialog.dismiss();

        if (adapter != null) {

            ThumbnailLoader tl = adapter.thumbnailLoader;

            if (tl != null) {

                Log.d("ThumbnailLoader", "Cancel all thumbnail loading");
                ExecutorService executor = tl.executor;
                // shutdownNow leaves this executor unusable; onResume gives the adapter a new
                // loader.
                if (executor != null)
                    executor.shutdownNow();

            }

        }

        // A normal pause empties all four slots (both kinds for both cameras) and stops the
        // preview, so the next load asks the device again. The pause caused by opening playback
        // skips this once and resets the flag.
        if (!ignorePause) {

        	RecordStore.clearSlot(1, 0);
			RecordStore.clearSlot(0, 0);
			RecordStore.clearSlot(1, 1);
			RecordStore.clearSlot(0, 1);

			if (camera != null)
				camera.stopPreview();

        } else {

        	ignorePause = false;

        }

    }

    @Override
    public void onResume() {

        super.onResume();

        // Registers this fragment as the device's frame callback. Without a camera, no callback is
        // registered.
        camera = getPlaybackHost().camera;

        if (camera != null)
            camera.device.frameCallback = this;

        // The rows shown until a new list arrives load their thumbnails through a new loader.
        if (adapter != null)
            adapter.thumbnailLoader = new ThumbnailLoader(camera);

        Log.d("FilesFragment", "[xon Camera: " + cameraId);

        // Any cameraId other than 0 is labelled as the rear camera.
        if (cameraId == 0) {
            statusText.setText(R.string.front_camera_text);
            Log.d("FilesFragment", "Front");
        }
        else {
            statusText.setText(R.string.back_camera_text);
            Log.d("FilesFragment", "Back");
        }

        boolean hasBackCamera = false;

        // Without a camera or its service the switch stays hidden; it is shown only when the device
        // reports more than one camera.
        XUFSCameraService xs = camera != null ? camera.device.service : null;
        if (xs != null) {
            // The count comes from XCDVR1Service's static device status; xs only has to be
            // non-null.
            int cameraCount = XCDVR1Service.deviceStatus.cameraCount;
            android.util.Log.d("XUFSCamera", "cameras: " + cameraCount);
            if (cameraCount > 1)
                hasBackCamera = true;
        }

        if (hasBackCamera) {
            android.util.Log.d("FilesFragment", "hasBackCamera");
            switchButton.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
        } else {
            switchButton.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.INVISIBLE);
        }

        // Every resume reloads, from the cache if the slot survived the pause and otherwise from
        // the device.
        this.loadFiles();

    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

}
