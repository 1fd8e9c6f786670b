/*
 * Lets the user browse readable, non-hidden folders and return the chosen path to the calling
 * activity. onCreate starts at the root, falling back to the external storage path when the root
 * cannot be browsed, and fills folderNames with its subfolders. onActivityCreated wires the
 * toolbar, the buttons and a RecyclerView whose adapter reads folderNames and currentPath
 * directly. Tapping a row calls enterFolder and goUp moves to the parent; both go through
 * listFolder, which refills and sorts the shared list before notifying the adapter. OK puts
 * currentPath in the result intent under "select_path" and finishes.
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

import androidx.annotation.Nullable;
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

public class FolderSelectFragment extends Fragment {
    private Toolbar toolbar;
    private Button cancelButton;
    private Button okButton;
    private RecyclerView recyclerView;
    private String currentPath = null;
    /**
     * Shared by every instance of this class and stateful: setBasePath changes the folder that
     * compare resolves names against, so it is pointed at currentPath before each sort.
     */
    private static final FileNameComparator fileNameComparator = new FileNameComparator();
    /**
     * Holds names only, relative to currentPath. The adapter rebuilds full files from both, so the
     * two must change together.
     */
    private final List<String> folderNames = new ArrayList<>();

    /**
     * Names starting with a dot are excluded. A null file is accepted and yields false.
     */
    private boolean isBrowsable(File file) {
        return file != null
                && file.exists()
                && file.isDirectory()
                && file.canRead()
                && !file.getName().startsWith(".");
    }

    /**
     * When the folder cannot be browsed, returns false and leaves the list and currentPath
     * untouched. Otherwise it replaces both and refreshes the adapter, which must already be set.
     */
    private boolean listFolder(File folder) {
        if (isBrowsable(folder)) {
            folderNames.clear();
            currentPath = folder.getAbsolutePath();
            File[] children = folder.listFiles();
            if (children != null && children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    File child = children[i];
                    if (isBrowsable(child)) {
                        folderNames.add(child.getName());
                    }
                }
            }
            // The comparator is pointed at the new currentPath first, because it checks for
            // directories by joining that path with each name.
            if (folderNames.size() > 0) {
                Collections.sort(folderNames, fileNameComparator.setBasePath(currentPath));
            }
            recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * At the root, getParentFile returns null, so equals is false and listFolder(null) returns
     * false, telling the caller there is no folder above.
     */
    public boolean goUp() {
        File currentFolder = new File(currentPath);
        File parentFolder = currentFolder.getParentFile();
        if (currentFolder.equals(parentFolder)) {
            return false;
        } else {
            return listFolder(parentFolder);
        }
    }

    /**
     * currentPath changes only when the child can be browsed, so tapping an unreadable folder
     * leaves the view as it is.
     */
    private void enterFolder(String folderName) {
        listFolder(new File(currentPath, folderName));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        toolbar = view.findViewById(R.id.title_bar);
        toolbar.setNavigationIcon(R.drawable.ic_back_light);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        cancelButton = view.findViewById(R.id.cancel_btn);
        okButton = view.findViewById(R.id.ok_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The result is the folder currently shown, not a tapped row; tapping rows only
                // navigates.
                data.putExtra("select_path", currentPath);
                getActivity().setResult(0, data);
                getActivity().finish();
            }
        });
        ThemeManager.getInstance().applyBackground(toolbar);
        recyclerView = view.findViewById(androidx.preference.ktx.R.id.recycler_view);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(getContext()));
        recyclerView.setAdapter(new FolderAdapter(getContext(), new OnFolderClickListener() {
            @Override
            public void onFolderClick(View view, int position) {
                // The position comes from the row tag set in onBindViewHolder.
                FolderSelectFragment.this.enterFolder(folderNames.get(position));
            }
        }));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts at the root. If the root cannot be browsed, for example because it is not
        // readable, the external storage path is used instead.
        currentPath = "/";
        File root = new File(currentPath);
        if (!isBrowsable(root)) {
            currentPath = StorageUtils.getExternalStoragePath();
            root = new File(currentPath);
        }
        // Set before the sort below so that compare resolves names under the chosen start folder.
        fileNameComparator.setBasePath(currentPath);
        if (isBrowsable(root)) {
            File[] children = root.listFiles();
            if (children != null && children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    File child = children[i];
                    // Same tests as isBrowsable apart from exists, which isDirectory already
                    // implies.
                    if (child.isDirectory() && child.canRead() && !child.getName().startsWith(".")) {
                        folderNames.add(child.getName());
                    }
                }
            }
        }
        Collections.sort(folderNames, fileNameComparator);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folder_select, container, false);
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // A non-empty "title" extra replaces the layout's default title.
            String tv = intent.getStringExtra("title");
            if (!TextUtils.isEmpty(tv)) {
                TextView titleView = view.findViewById(R.id.title_tv);
                titleView.setText(tv);
            }
        }
        return view;
    }

    public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
        private final Context context;
        private final OnFolderClickListener listener;
        private final View.OnClickListener clickListener;

        class FolderViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView;
            public TextView nameView;
            public TextView descView;

            public FolderViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(clickListener);
                nameView = itemView.findViewById(R.id.name_tv);
                descView = itemView.findViewById(R.id.desc_tv);
                iconView = itemView.findViewById(R.id.file_icon);
            }
        }

        public FolderAdapter(Context context, OnFolderClickListener listener) {
            this.context = context;
            this.listener = listener;
            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read back from the clicked view's tag, so a row whose tag is
                    // still null is ignored.
                    if (FolderAdapter.this.listener != null) {
                        Integer position = (Integer) v.getTag();
                        if (position != null) {
                            FolderAdapter.this.listener.onFolderClick(v, position);
                        }
                    }
                }
            };
        }

        @Override
        public int getItemCount() {
            return folderNames.size();
        }

        /**
         * Formats the last-modified time numerically, with date, time and year.
         */
        public String formatModified(File file) {
            return DateUtils.formatDateTime(context, file.lastModified(),
                    DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_NUMERIC_DATE);
        }

        @Override
        public void onBindViewHolder(FolderViewHolder holder, int position) {
            String fileName = folderNames.get(position);
            File file = new File(currentPath, fileName);
            // listFolder and onCreate both add only directories, so the folder branch is the one
            // that normally runs. A name that is neither a file nor a directory keeps the recycled
            // view's previous icon.
            if (file.isFile()) {
                holder.iconView.setImageResource(R.drawable.category_file_icon_doc_phone);
            } else if (file.isDirectory()) {
                holder.iconView.setImageResource(R.drawable.file_icon_folder);
            }
            // This tag is what the shared click listener reads back.
            holder.itemView.setTag(position);
            holder.descView.setText(formatModified(file));
            holder.nameView.setText(file.getName());
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FolderViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_file, parent, false));
        }
    }

    // 目录排在文件前，同类按名称忽略大小写排序
    private static class FileNameComparator implements Comparator<String> {
        private String basePath;

        public FileNameComparator() {
            super();
        }

        @Override
        public int compare(String first, String second) {
            // Each name is joined with basePath and checked on disk at every comparison. If both
            // are directories, "Music" and "alarms" compare as "music" and "alarms", so "alarms"
            // sorts first.
            boolean isDirA = new File(basePath + "/" + first).isDirectory();
            boolean isDirB = new File(basePath + "/" + second).isDirectory();
            if (isDirA) {
                if (isDirB) {
                    return first.toLowerCase().compareTo(second.toLowerCase());
                } else {
                    return -1;
                }
            } else {
                if (isDirB) {
                    return 1;
                } else {
                    return first.toLowerCase().compareTo(second.toLowerCase());
                }
            }
        }

        public FileNameComparator setBasePath(String path) {
            this.basePath = path;
            return this;
        }
    }
}
