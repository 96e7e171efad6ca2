package com.synolix.mathstricks.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synolix.mathstricks.R;
import com.synolix.mathstricks.data.BookInfo;
import com.synolix.mathstricks.listeners.LibraryCallback;
import com.synolix.mathstricks.utils.AppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Book tiles of a library list or grid. The shown items may be a filtered part of the full list;
 * the filter searches the full list by name. The given lists are used as they are, not copied.
 * The row layout (library_grid or library_list) decides the look; viewMode names the same choice.
 */
public class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.ViewHolder> implements Filterable {
    private Context context;
    private List<BookInfo> items;
    private List<BookInfo> allItems;
    private int layout;
    private LibraryCallback callback;
    private Filter filter;

    public BookListAdapter(Context context, int layout, String viewMode, LibraryCallback callback) {
        this(context, new ArrayList<BookInfo>(), layout, viewMode, callback);
    }

    public BookListAdapter(Context context, List<BookInfo> items, int layout, String viewMode, LibraryCallback callback) {
        // The same list serves as shown and full list, until a filter replaces the shown one.
        this(context, items, items, layout, viewMode, callback);
    }

    public BookListAdapter(Context context, List<BookInfo> items, List<BookInfo> allItems, int layout, String viewMode, LibraryCallback callback) {
        this.context = context;
        this.items = items;
        this.allItems = allItems;
        this.layout = layout;
        this.callback = callback;
    }

    /**
     * Appends a book to the shown list and, when the full list is a different list, to it too.
     */
    public void addItem(BookInfo book) {
        items.add(book);
        // Compared by reference, so that a book is not added twice while both names point to one
        // list. An empty query makes them one list again.
        if (allItems != items) {
            allItems.add(book);
        }
        notifyItemInserted(items.size() - 1);
    }

    public void removeItem(BookInfo book) {
        // indexOf and remove use BookInfo.equals, and only the first equal entry goes.
        int position = items.indexOf(book);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
        if (allItems != items) {
            // Also removed from the full list when the current filter hides it, so the next query
            // cannot bring it back.
            allItems.remove(book);
        }
    }

    public List<BookInfo> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final BookInfo book = items.get(position);
        holder.name.setText(Html.fromHtml(book.getName()));
        // Only the list layout has an author line.
        if (holder.author != null) {
            holder.author.setText(book.getAuthor());
        }
        AppHelper.getImageLoader(context).displayImage(book.getImageUrl(), holder.image);
        if ("ebook".equals(book.getProductType())) {
            // The badge tells whether the book file is already on the device.
            String productLink = book.getProductLink();
            // A null or empty link counts as not downloaded.
            boolean downloaded = productLink != null && !productLink.isEmpty()
                    && new File(AppHelper.getBookFilePath(context, productLink)).exists();
            holder.depiction.setImageResource(downloaded ? R.drawable.success_icon : R.drawable.cloud_icon);
            holder.depiction.setVisibility(View.VISIBLE);
        } else {
            holder.depiction.setVisibility(View.GONE);
        }
        // Set again on every bind so that a recycled row reports the book it shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onProductClick(book, holder.itemView);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                callback.onProductLongClick(book, holder.itemView);
                return true;
            }
        });
    }

    /**
     * Keeps the books of the full list whose name contains the query, ignoring case. The query is
     * stored with AppHelper.setSearchQuery; an empty query shows the full list again. One filter
     * serves every query, so a newer query supersedes a pending older one.
     */
    @Override
    public Filter getFilter() {
        if (filter != null) {
            return filter;
        }
        filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint is treated as an empty query.
                String query = constraint == null ? "" : constraint.toString();
                // Runs on the Filter's worker thread, not the UI thread.
                AppHelper.setSearchQuery(query);
                FilterResults results = new FilterResults();
                if (query.isEmpty()) {
                    // The full list itself, not a copy: after publishing, items and allItems are
                    // the same list again.
                    results.values = allItems;
                    results.count = allItems.size();
                    return results;
                }
                // Both sides are lower-cased with the default locale, so case is ignored.
                String lowerQuery = query.toLowerCase(Locale.getDefault());
                List<BookInfo> filtered = new ArrayList<>();
                // Indexed so that books appended meanwhile by a loading task do not break the loop.
                for (int i = 0; i < allItems.size(); i++) {
                    BookInfo book = allItems.get(i);
                    String name = book.getName();
                    // Books without a name never match a query.
                    if (name != null && name.toLowerCase(Locale.getDefault()).contains(lowerQuery)) {
                        filtered.add(book);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list is replaced, never cleared, so the full list stays intact.
                items = (List<BookInfo>) results.values;
                notifyDataSetChanged();
            }
        };
        return filter;
    }

    /**
     * The views of one book row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        TextView author;
        ImageView depiction;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.book_image);
            name = (TextView) itemView.findViewById(R.id.book_name);
            // Null for a row layout without an author view.
            author = (TextView) itemView.findViewById(R.id.book_author);
            depiction = (ImageView) itemView.findViewById(R.id.book_depiction);
        }
    }
}
