/*
 * Lists the current session's saved entries in a RecyclerView backed by BoxAdapter, filtered live
 * from the app bar search box. The column count lives both in a static field and in the pop_view
 * preference. Toggling it saves the preference and swaps in a new instance, so bindViews picks a
 * linear or grid layout afresh. Listeners are set from onCreateOptionsMenu, which needs bindViews
 * to have already bound the swipe layout and the adapter in onCreateView.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.backup.AppState;

import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.tools.BoxAdapter;

import java.util.Objects;

/**
 * Pull and visualize the saved passwords,
 * Use the search menu input to filter them.
 */
@SuppressWarnings("FieldCanBeLocal")
@SuppressLint("NonConstantResourceId")
public class PopFragment extends Fragment {
    private Context context;
    private View rootView;
    private RecyclerView recyclerView;
    private MenuItem gridViewItem;
    private BoxAdapter adapter;
    /**
     * 1 means a single list column and 2 a grid; the value is reread from preferences on every
     * bindViews.
     */
    private static int columns = 1;
    private SearchView searchView = null;
    private SearchView.OnQueryTextListener queryListener;
    private SwipeRefreshLayout swipeRefresh;

    public void setupListeners() {
        // Any value other than 1 becomes 1, so only the values 1 and 2 are ever written back.
        gridViewItem.setOnMenuItemClickListener(item -> {
            if (columns == 1) columns = 2;
            else columns = 1;
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("pop_view", columns).apply();
            FragmentTransaction trans = Objects.requireNonNull(getParentFragmentManager()).beginTransaction();
            // Swaps a fresh instance into flcontent so that bindViews runs again with the saved
            // count.
            trans.replace(R.id.flcontent, new PopFragment());
            trans.commit();
            return true;
        });
        // Builds a new adapter from the session's current accounts, which drops any active filter,
        // then stops the spinner. If construction throws, setRefreshing(false) is skipped.
        swipeRefresh.setOnRefreshListener(() -> {
            try {
                adapter = new BoxAdapter(AppState.getCurrentSession().getAccounts(), getParentFragmentManager(), context);
                recyclerView.setAdapter(adapter);
                swipeRefresh.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        queryListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.filter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView run its default submit handling.
                return false;
            }
        };
    }

    public void bindViews() {
        recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // A missing preference defaults to one column.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        int columns = sharedPreferences.getInt("pop_view", 1);
        PopFragment.columns = columns;
        // Zero or negative counts also fall back to the linear list.
        if (columns <= 1)
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        else
            recyclerView.setLayoutManager(new GridLayoutManager(context, columns));
        adapter = new BoxAdapter(AppState.getCurrentSession().getAccounts(), getParentFragmentManager(), context);
        recyclerView.setAdapter(adapter);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the options menu callbacks, and so setupListeners, never run.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.pop_appbar, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        gridViewItem = menu.findItem(R.id.grid_view);
        setupListeners();
        // Connects the search view to the activity's searchable configuration, then attaches the
        // listener built by setupListeners just above.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(Objects.requireNonNull(searchManager).getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pop, container, false);
        context = rootView.getContext();
        bindViews();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Returning false for the search item leaves its handling to the action view. Any other
        // item re-attaches the query listener before normal dispatch.
        if (item.getItemId() == R.id.app_bar_search) {
            return false;
        } else {
            searchView.setOnQueryTextListener(queryListener);
            return super.onOptionsItemSelected(item);
        }
    }
}
