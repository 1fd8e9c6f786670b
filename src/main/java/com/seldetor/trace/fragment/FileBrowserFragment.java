/*
 * Folder picker that lists readable, non-hidden subdirectories and lets the user step into them.
 * onCreate starts at "/" or, when that is not browsable, at the external storage path. fileNames
 * and currentPath are shared state: FileAdapter rebuilds each row's File from them, and
 * loadDirectory replaces both before notifying the adapter. OK returns currentPath under
 * "select_path"; cancel finishes with no extra data.
 */
package com.seldetor.trace.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.trace.theme.ThemeManager;
import com.seldetor.trace.utils.StorageUtils;
import com.seldetor.trace.widget.OnFolderClickListener;
import com.seldetor.trace.widget.recyclerview.NpaLinearLayoutManager;
import com.ixvomex.trace_wechat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * a simple file/directory browser
 */
public class FileBrowserFragment extends Fragment {

    /**
     * Static and shared by all instances, and compare builds paths from basePath, so setBasePath
     * must be called before each sort.
     */
    private static FileNameComparator sorter = new FileNameComparator();

    private List<String> fileNames = new ArrayList<String>();
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private Button cancelButton;
    private Button okButton;
    /**
     * Null until onCreate; after that it is the absolute path of the directory shown.
     */
    private String currentPath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPath = "/";
        File dir = new File(currentPath);
        // Falls back to external storage when the root cannot be listed.
        if (!isBrowsable(dir)) {
            currentPath = StorageUtils.getExternalStoragePath();
            dir = new File(currentPath);
        }
        sorter.setBasePath(currentPath);
        // If the fallback is not browsable either, the list stays empty.
        if (isBrowsable(dir)) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    // Same filter as isBrowsable without the exists check, so only directories are
                    // listed.
                    if (f.isDirectory() && f.canRead() && !f.getName().startsWith(".")) {
                        fileNames.add(f.getName());
                    }
                }
            }
        }
        // With only directories listed, the comparator reduces to case-insensitive name order.
        Collections.sort(fileNames, sorter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folder_select, container, false);
        // The activity's "title" extra replaces the layout's title; a missing or empty value keeps
        // the layout text.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {
                ((TextView)view.findViewById(R.id.title_tv)).setText(title);
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View root = getView();
        toolbar = (Toolbar) root.findViewById(R.id.title_bar);
        toolbar.setNavigationIcon(R.drawable.ic_back_light);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        cancelButton = (Button) root.findViewById(R.id.cancel_btn);
        okButton = (Button) root.findViewById(R.id.ok_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("select_path", currentPath);
                // The caller reads the chosen directory from "select_path".
                getActivity().setResult(0, intent);
                getActivity().finish();
            }
        });
        ThemeManager.getInstance().applyBackground(toolbar);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(getContext()));
        recyclerView.setAdapter(new FileAdapter(getContext(), new OnFolderClickListener() {
            @Override
            public void onFolderClick(View clickedView, int position) {
                // The clicked position indexes fileNames, which stays in step with the adapter
                // because both change only together in loadDirectory.
                enterDirectory(fileNames.get(position));
            }
        }));
    }

    /**
     * Tries to navigate into the specified directory of the current path.
     */
    private void enterDirectory(String subDir) {
        // Resolved against currentPath; if the target is not browsable, nothing changes.
        File dir = new File(currentPath, subDir);
        loadDirectory(dir);
    }

    /**
     * Returns false and leaves all state as it is when dir is not browsable. Otherwise it clears
     * the list, moves currentPath, lists browsable children, sorts them if there are any and
     * redraws. A directory with no browsable children still becomes current, with an empty list,
     * and returns true.
     */
    private boolean loadDirectory(File dir) {
        if (isBrowsable(dir)) {
            fileNames.clear();
            currentPath = dir.getAbsolutePath();
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    if (isBrowsable(f)) {
                        fileNames.add(f.getName());
                    }
                }
            }
            if (fileNames.size() > 0) {
                sorter.setBasePath(currentPath);
                Collections.sort(fileNames, sorter);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * return true if file is a readable, not hidden directory.
     */
    private boolean isBrowsable(File dir) {
        // A null dir gives false, which covers getParentFile returning null at the root.
        return dir != null && dir.exists()
                && dir.isDirectory()
                && dir.canRead()
                && !dir.getName().startsWith(".");
    }

    /**
     * Moves to the parent. Example: "/sdcard/Music" loads "/sdcard". At "/" the parent is null, so
     * loadDirectory returns false; a parent that cannot be browsed also returns false, leaving the
     * back press to the caller.
     */
    public boolean navigateUp() {
        final File currentDir = new File(currentPath);
        final File parentDir = currentDir.getParentFile();
        if (currentDir.equals(parentDir)) {
            return false;
        }
        return loadDirectory(parentDir);
    }

    public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

        private Context context;
        private OnFolderClickListener clickListener;
        private View.OnClickListener itemClickListener;

        public FileAdapter(Context context, OnFolderClickListener listener) {
            this.context = context;
            this.clickListener = listener;
            // One listener is shared by all rows; it reads the position that onBindViewHolder
            // stored as the view tag and ignores views with no tag.
            itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        Integer tag = (Integer) v.getTag();
                        if (tag != null) {
                            clickListener.onFolderClick(v, tag);
                        }
                    }
                }
            };
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_file, parent, false);
            return new FileViewHolder(view);
        }

        /**
         * Shows the last-modified time with date, year and time in numeric form, formatted for the
         * device's locale.
         */
        public String formatDate(File file) {
            return DateUtils.formatDateTime(context, file.lastModified(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {
            String path = fileNames.get(position);
            // The File is rebuilt from currentPath on every bind, so each bind reads the file
            // system for the type and date.
            final File file = new File(currentPath, path);
            if (file.isFile()) {
                holder.iconView.setImageResource(R.drawable.category_file_icon_doc_phone);
            } else if (file.isDirectory()) {
                holder.iconView.setImageResource(R.drawable.file_icon_folder);
            }
            // Stored for the shared click listener to read back.
            holder.itemView.setTag(position);
            holder.descView.setText(formatDate(file));
            holder.nameView.setText(file.getName());
        }

        @Override
        public int getItemCount() {
            return fileNames.size();
        }

        class FileViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;
            public TextView descView;
            public ImageView iconView;

            public FileViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(itemClickListener);
                nameView = (TextView) itemView.findViewById(R.id.name_tv);
                descView = (TextView) itemView.findViewById(R.id.desc_tv);
                iconView = (ImageView) itemView.findViewById(R.id.file_icon);
            }
        }

    }

    /**
     * Orders directories before files and sorts each group by lower-cased name; it is a raw
     * Comparator, so it casts both arguments to String.
     */
    private static class FileNameComparator implements Comparator {

        private String basePath;

        public FileNameComparator() {
        }

        public FileNameComparator setBasePath(String path) {
            this.basePath = path;
            return this;
        }

        @Override
        public int compare(Object left, Object right) {
            return compareNames((String) left, (String) right);
        }

        public int compareNames(String left, String right) {
            // Each comparison checks the file system twice using the current basePath.
            boolean flag = new File(basePath + "/" + left).isDirectory();
            boolean flag1 = new File(basePath + "/" + right).isDirectory();
            if (flag) {
                if (flag1) {
                    // Example: "Beta" and "alpha", both directories, compare as "beta" against
                    // "alpha", so alpha comes first.
                    return left.toLowerCase().compareTo(right.toLowerCase());
                } else {
                    // A directory sorts before a file whatever their names.
                    return -1;
                }
            } else if (flag1) {
                return 1;
            }
            return left.toLowerCase().compareTo(right.toLowerCase());
        }

    }

}
