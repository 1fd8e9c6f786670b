/*
 * Lets the user walk the directory tree starting from "/" and returns the directory they are
 * standing in to the calling activity. fileNames holds the names of readable subdirectories of
 * currentPath, sorted by the shared FileComparator, and DirectoryAdapter renders that list.
 * Tapping a row calls enterDirectory, and navigateUp moves to the parent; both go through
 * changeDirectory, which refills the list and refreshes the adapter. The OK button puts
 * currentPath in the result intent under "select_path" and finishes the activity, while cancel and
 * back simply leave.
 */
package com.ixvomex.trace_wechat.fragment;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.widget.ItemClickListener;
import com.seldetor.trace.theme.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowserFragment extends Fragment {
    private Toolbar toolbar;
    private Button cancelButton;
    private Button okButton;
    private RecyclerView recyclerView;
    private List<String> fileNames = new ArrayList<>();
    private String currentPath = null;
    /**
     * Static, so a single comparator and its basePath are shared by every instance of this
     * fragment. basePath must be set to the listed directory before each sort.
     */
    private static FileComparator comparator = new FileComparator();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The initial root listing checks only isDirectory and canRead, so names starting with "."
        // are kept here. changeDirectory filters those out through isValidDirectory.
        currentPath = "/";
        comparator.setBasePath(currentPath);
        File directory = new File(currentPath);
        if (isValidDirectory(directory)) {
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i ++) {
                    File file = files[i];
                    if (file.isDirectory() && file.canRead()) {
                        fileNames.add(file.getName());
                    }
                }
            }
        }
        Collections.sort(fileNames, comparator);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folder_select, container, false);
        // The title comes from the host activity's intent, not from fragment arguments. An absent
        // or empty "title" leaves the layout's own text.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {
                TextView titleTv = (TextView) view.findViewById(R.id.title_tv);
                titleTv.setText(title);
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View contentView = getView();
        // Views are bound here through getView(), after onCreateView has returned.
        toolbar = (Toolbar) contentView.findViewById(R.id.title_bar);
        toolbar.setNavigationIcon(R.drawable.ic_back_light);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        cancelButton = (Button) contentView.findViewById(R.id.cancel_btn);
        okButton = (Button) contentView.findViewById(R.id.ok_btn);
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
                // Result code 0 is returned together with the chosen path.
                getActivity().setResult(0, intent);
                getActivity().finish();
            }
        });
        ThemeManager.getInstance().applyBackground(toolbar);

        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new DirectoryAdapter(getContext(), new ItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // pos indexes fileNames as it stood when the row was bound; notifyDataSetChanged
                // after each directory change keeps the two in step.
                enterDirectory(fileNames.get(pos));
            }
        }));
    }

    private void enterDirectory(String directory) {
        changeDirectory(new File(currentPath, directory));
    }

    /**
     * Returns false and leaves currentPath and fileNames untouched when the target fails
     * isValidDirectory. Otherwise it lists, sorts and refreshes the adapter, even when the new
     * directory has no visible subdirectories. It uses recyclerView, so it is usable only after
     * onActivityCreated.
     */
    private boolean changeDirectory(File directory) {
        boolean changed = false;
        if (isValidDirectory(directory)) {
            changed = true;
            fileNames.clear();
            currentPath = directory.getAbsolutePath();

            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i ++) {
                    File file = files[i];
                    if (isValidDirectory(file)) {
                        fileNames.add(file.getName());
                    }
                }
            }

            // The sort and the basePath update are skipped for an empty list.
            if (fileNames.size() > 0) {
                comparator.setBasePath(currentPath);
                Collections.sort(fileNames, comparator);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        return changed;
    }

    /**
     * Rejects null, missing, unreadable and non-directory paths, and also hidden entries whose
     * name starts with ".".
     */
    private boolean isValidDirectory(File directory) {
        return directory != null &&
                directory.exists() &&
                directory.isDirectory() &&
                directory.canRead() &&
                !directory.getName().startsWith(".");
    }

    /**
     * Example: from "/sdcard/DCIM", the parent "/sdcard" is entered. At "/", getParentFile returns
     * null and equals(null) is false, so changeDirectory(null) returns false and the caller learns
     * it is at the top.
     */
    public boolean navigateUp() {
        File current = new File(currentPath);
        File parent = current.getParentFile();
        if (current.equals(parent)) {
            return false;
        } else {
            return changeDirectory(parent);
        }
    }

    public class DirectoryAdapter extends RecyclerView.Adapter {
        private Context context;
        private ItemClickListener clickListener;
        private View.OnClickListener itemClickListener;

        public DirectoryAdapter(Context context, ItemClickListener clickListener) {
            this.context = context;
            this.clickListener = clickListener;
            // Reads the row position from the view's tag, which bindItem sets; rows with no tag
            // are ignored.
            this.itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DirectoryAdapter.this.clickListener != null) {
                        Integer pos = (Integer) view.getTag();
                        if (pos != null) {
                            DirectoryAdapter.this.clickListener.onItemClick(view, pos);
                        }
                    }
                }
            };
        }

        public ItemHolder createItemHolder(ViewGroup container, int type) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_file, container, false);
            return new ItemHolder(view);
        }

        /**
         * Formats lastModified as a numeric date with year and time, following the context's
         * locale settings.
         */
        public String formatDate(File directory) {
            return DateUtils.formatDateTime(context, directory.lastModified(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
        }

        /**
         * Rebuilds the File from currentPath and the stored name and picks the icon by whether it
         * is a file or a directory. It stores the position as the row's tag for the shared click
         * listener.
         */
        public void bindItem(ItemHolder holder, int position) {
            String fileName = fileNames.get(position);
            File directory = new File(currentPath, fileName);
            if (directory != null && directory.isFile()) {
                holder.iconView.setImageResource(R.drawable.category_file_icon_doc_phone);
            } else if (directory != null && directory.isDirectory()) {
                holder.iconView.setImageResource(R.drawable.file_icon_folder);
            }
            holder.itemView.setTag(position);
            holder.descView.setText(formatDate(directory));
            holder.nameView.setText(directory.getName());
        }

        @Override
        public int getItemCount() {
            return fileNames.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
            bindItem((ItemHolder) viewHolder, pos);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }


        class ItemHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView descView;
            public ImageView iconView;

            public ItemHolder(View view) {
                super(view);
                // Every row shares one click listener, which tells rows apart by their tag.
                view.setOnClickListener(itemClickListener);
                nameView = (TextView) view.findViewById(R.id.name_tv);
                descView = (TextView) view.findViewById(R.id.desc_tv);
                iconView = (ImageView) view.findViewById(R.id.file_icon);
            }
        }
    }

    // Orders directories before files, each group by case-insensitive name
    private static class FileComparator implements Comparator {
        /**
         * The directory whose entries are being compared; each name is resolved against it.
         */
        private String basePath;

        public FileComparator() {}

        public FileComparator setBasePath(String basePath) {
            this.basePath = basePath;
            return this;
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareEntries((String) object1, (String) object2);
        }

        /**
         * Each comparison asks the filesystem twice whether the entries are directories. Example:
         * under "/sdcard", a directory "Music" against a file "a.txt" gives -1. Two directories
         * "b" and "A" compare as "b" against "a" and give a positive result.
         */
        public int compareEntries(String entry1, String entry2) {
            boolean dir1 = new File(basePath + "/" + entry1).isDirectory();
            boolean dir2 = new File(basePath + "/" + entry2).isDirectory();

            if (dir1 && dir2)
                return entry1.toLowerCase().compareTo(entry2.toLowerCase());
            else if (dir1)
                return -1;
            else if (dir2)
                return 1;
            return entry1.toLowerCase().compareTo(entry2.toLowerCase());
        }
    }
}
