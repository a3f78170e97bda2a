/*
 * Lists media files from folders under a fixed external storage path in a swipe list, chosen by a
 * video/image radio group, and opens the selected file in the "LocalPlay" fragment with the
 * argument keys PlayFragment reads. loadFiles fills the shared files list, and setupList rebuilds
 * the adapter, the swipe delete menu and the click handlers on the UI thread. FileAdapter reads
 * files on every call, so it reflects the latest load. onResume reloads the current type, so the
 * list is fresh after returning from playback. onFilesReceived separately parses a comma-separated
 * listing from the device into RecordStore and then rebuilds the list.
 */
package app.files;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.xiot.devices.XufsCameraController;

import app.dvr.RecordStore;
import app.dvr.RecordedFile;
import ui.widget.ItemAdapter;
import ui.widget.ItemList;
import ui.widget.ListItem;
import ui.widget.SwipeMenuCreator;

import xandroid.swipemenulistview.widget.SwipeMenuListView;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class SnapshotsFragment extends BaseFragment implements View.OnClickListener, XufsCameraController.FileListListener {
    public RadioButton videoButton;
    public RadioButton imageButton;
    public SwipeMenuListView fileList;
    /**
     * Replaced by a new FileAdapter on every setupList call.
     */
    public FileAdapter adapter;
    public SnapshotsFragment() {
    }
    /**
     * Set when a row opens playback; onPause clears it.
     */
    public boolean playbackOpened = false;
    /**
     * Raw list of File objects from the latest loadFiles; the adapter and the click handlers cast
     * its entries back to File.
     */
    public ArrayList files;
    // 0 = videos, 1 = images, 2 = locked videos
    public int mediaType = 0;
    @Override
    public void onFilesReceived(byte[] rawData) {
        // Null data is ignored. The payload is split on commas, and the last field is logged as
        // the count and never parsed as a file.
        if (rawData == null)
            return;
        Log.d("SnapshotsFragment", "files len: " + rawData.length);
        String fileName;
        int pos;
        int type;
        //parse files
        final ArrayList<RecordedFile> recordedFiles = new ArrayList<>();
        String strFiles = new String(rawData);
        Log.d("SnapshotsFragment", "Files: " + strFiles);
        String[] fileList = strFiles.split(",");
        Log.d("SnapshotsFragment", "count: " + fileList[fileList.length - 1]);
        // Example entry "PICT0042-----name.jpg": characters 4 to 7 give pos 42, the text from
        // index 13 gives name.jpg, and the PICT prefix gives type 1. Entries shorter than 13
        // characters, or whose characters 4 to 7 are not an integer, are skipped by the catch.
        for (int i = 0; i < fileList.length - 1; i++) {
            String fl = fileList[i];
            try {
                pos = Integer.parseInt(fl.substring(4, 8));
                fileName = fl.substring(13);
                // Unknown prefixes fall back to 0, the same type as MOVI.
                type = (fl.startsWith("PICT")) ? 1 : ((fl.startsWith("MOVI")) ? 0 :
                        ((fl.startsWith("LOCK")) ? 2 : 0));
                RecordedFile rf = new RecordedFile(pos, type, fileName);
                Log.d("SnapshotsFragment", "File: " + pos + " - " + fileName);
                recordedFiles.add(rf);
            } catch (Exception ignored) {
            }
        }
        final RecordedFile[] files = recordedFiles.toArray(new RecordedFile[0]);
        //convert array to list
        ArrayList<RecordedFile> list = new ArrayList<>();
        for (RecordedFile file : files) {
            list.add(file);
        }
        // The slot comes from the first parsed entry's type, not from mediaType, so a mixed
        // listing is stored whole under that one type. An empty parse leaves the store unchanged
        // but still rebuilds the list.
        if (list.size() > 0) {
            Log.d("SnapshotsFragment", "c file type: " + mediaType);
            RecordStore.setSlot(files[0].type, 0, list);
        }
        Log.d("SnapshotsFragment", "files[]: " + files.toString());
        // setupList touches views, so it runs on the UI thread whatever thread delivered the data.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupList();
            }
        });
    }
    /**
     * Type 0 lists .mp4 files and type 1 lists .jpg files, each from its own subfolder. Any other
     * type lists the base folder unfiltered. When the folder is missing, the list shows empty.
     */
    public void loadFiles(int type) {
        mediaType = type;
        FilenameFilter filter = new AllFilesFilter();
        String path = "/sdcard/XCDVR";
        if (type == 0) {
            filter = new VideoFilesFilter();
            path += "/Videos";
        } else if (type == 1) {
            filter = new ImageFilesFilter();
            path += "/Images";
        }
        File[] files = new File(path).listFiles(filter);
        // A fresh list replaces the old one, so the adapter sees only this load.
        this.files = new ArrayList();
        if (files == null) {
            Log.d("SnapshotsFragment", "No media found!");
            files = new File[0];
        }
        for (File file : files) {
            this.files.add(file);
        }
        // runOnUiThread runs the task at once when already on the UI thread, as it is when called
        // from onResume or the radio listener.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupList();
            }
        });
    }
    /**
     * Builds a new adapter over the current files and reattaches every listener; since it runs
     * after each load, the handlers always reach the latest list through the files field.
     */
    public void setupList() {
        adapter = new FileAdapter();
        fileList.setAdapter(adapter);
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(ItemList menu) {
                ListItem deleteItem = new ListItem(getActivity());
                // Each row's swipe menu has one red delete item, 90 dp wide, converted to pixels
                // for this screen.
                deleteItem.background = new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25));
                deleteItem.width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
                deleteItem.loadIcon(R.drawable.ic_delete);
                menu.addItem(deleteItem);
            }
        };
        // set creator
        fileList.setMenuCreator(creator);
        fileList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, int index) {
                Log.d("SnapshotsFragment", "position: " + position);
                File item = (File) files.get(position);
                switch (index) {
                    case 0: {
                        //delete
                        File dfile = (File) files.get(position);
                        if (dfile != null) {
                            try {
                                dfile.delete();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // A file still on storage keeps its row.
                        if (dfile != null && dfile.exists())
                            break;
                        // Removing from files before notifying keeps getCount in step with the
                        // rows shown.
                        files.remove(position);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    // Index 1 only redraws the list, and only for types 0 and 1.
                    case 1: {
                        if (mediaType == 0) {
                            adapter.notifyDataSetChanged();
                        } else if (mediaType == 1) {
                            adapter.notifyDataSetChanged();
                        }
                    } break;
                }
            }
        });
        fileList.setOnSwipeListener(new SwipeStateListener());
        fileList.setOnMenuStateChangeListener(new MenuStateListener());
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File item = (File) files.get(position);
                getString(R.string.app_name);
                Bundle extras = new Bundle();
                extras.putBoolean("live", false);
                extras.putInt("type", mediaType);
                extras.putInt("id", position);
                extras.putInt("pos", position);
                extras.putString("title", item.getName());
                // The whole current list goes along, so PlayFragment's prev and next buttons can
                // move through it by position.
                extras.putSerializable("files", files);
                playbackOpened = true;
                getPlaybackHost().showFragmentWithArgs("LocalPlay", extras);
                Toast.makeText(getActivity(), position + " click", Toast.LENGTH_SHORT).show();
            }
        });
        fileList.setOnItemLongClickListener(new ItemLongClickListener());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_files, container, false);
        imageButton = (RadioButton) view.findViewById(R.id.btnImage);
        videoButton = (RadioButton) view.findViewById(R.id.btnVideo);
        fileList = (SwipeMenuListView) view.findViewById(R.id.listView);
        RadioGroup group = (RadioGroup)view.findViewById(R.id.radioGroup);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (videoButton.isChecked()) {
                    if (mediaType != 0)
                        mediaType = 0;
                } else if (imageButton.isChecked()) {
                    if (mediaType != 1)
                        mediaType = 1;
                }
                loadFiles(mediaType);
            }
        });
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onClick(View v) {
    }
    @Override
    public void onPause() {
        super.onPause();
        if (playbackOpened)
            playbackOpened = false;
    }
    @Override
    public void onResume() {
        super.onResume();
        loadFiles(mediaType);
    }
    public final class FileAdapter extends ItemAdapter {
        @Override
        public int getCount() {
            return files.size();
        }
        @Override
        public Object getItem(int i) {
            return files.get(i);
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_list_file_rtl, null);
                holder = new ViewHolder(convertView);
            }
            holder = (ViewHolder) convertView.getTag();
            final File item = (File) files.get(position);
            if (mediaType == 0)
                holder.iconView.setImageResource(R.drawable.ic_movie_white_48dp);
            else if (mediaType == 1)
                holder.iconView.setImageResource(R.drawable.ic_image_white_48dp);
            else if (mediaType == 2)
                holder.iconView.setImageResource(R.drawable.ic_movie_lock_white_48dp);
            // Names come from the row position, not the file: position 3 shows MOVI-0003.mp4 for
            // type 0 and PICT-0003.jpg for any other type.
            final String mediaFormat = (mediaType == 0) ? "MOVI-%04d.mp4" : "PICT-%04d.jpg";
            holder.nameView.setText(String.format(mediaFormat, position));
            try {
                // lastModified is 0 for a missing file, which formats as the epoch in local time.
                // If anything here throws, a recycled row keeps its previous time text.
                final String tsText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new Date(item.lastModified()));
                holder.timeView.setText(tsText);
            } catch (final Exception ignored) {
            }
            return convertView;
        }
        @Override
        public int getItemViewType(int position) {
            return mediaType;
        }
        public final class ViewHolder {
            public TextView nameView;
            public TextView timeView;
            public ImageView iconView;
            /**
             * Looks up the three row views once per inflated row.
             */
            public ViewHolder(View root) {
                iconView = (ImageView) root.findViewById(R.id.iv_icon);
                nameView = (TextView) root.findViewById(R.id.tv_name);
                timeView = (TextView) root.findViewById(R.id.tv_time);
                root.setTag(this);
            }
        }
    }
}
