/*
 * Shows a sorting dialog of radio buttons for the local or the online library, chosen by the
 * LibraryMode given to the constructor. onCreateView inflates the layout and keeps the hosting
 * DashboardActivity. refresh reads that library's current sorting mode from the activity's
 * application, checks the matching button, wires each button's click and hides the option that
 * does not apply. A click writes the new mode to the same library's setting, refreshes the
 * activity's active fragment and dismisses this fragment. refresh uses the activity field set in
 * onCreateView, so it must run after it.
 */
package cz.lannotra.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import cz.lannotra.android.R;
import cz.lannotra.android.activities.DashboardActivity;
import cz.lannotra.android.tools.LibraryComparator.SortingMode;

public class SortingFragment extends BaseFragment {
    private RadioButton sortByTitle;
    private RadioButton sortByAuthor;
    private RadioButton sortByProgress;
    private RadioButton sortByDownloads;
    private RadioButton sortByValidity;
    /**
     * Set only in onCreateView; refresh and every click handler reach the application's sorting
     * settings through it.
     */
    public DashboardActivity activity;
    /**
     * Fixed at construction; decides which of the two stored sorting modes is read and written and
     * which buttons are shown.
     */
    private LibraryMode libraryMode;

    public SortingFragment(LibraryMode libraryMode) {
        this.libraryMode = libraryMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The cast requires the host to be a DashboardActivity; any other host throws
        // ClassCastException here.
        activity = (DashboardActivity) getActivity();
        // Inflated without attaching to the parent; refresh later looks the radio buttons up
        // inside this fragmentView.
        fragmentView = (ViewGroup) inflater.inflate(R.layout.sorting, parent, false);

        return super.onCreateView(inflater, parent, savedInstanceState);
    }

    @Override
    public void refresh() {
        super.refresh();

        // Used only to pre-check the button that matches the stored mode for this library.
        SortingMode sortingMode;
        if(libraryMode == LibraryMode.LOCAL) {
            sortingMode = activity.application.getLocalSortingMode();
        }
        else {
            sortingMode = activity.application.getOnlineSortingMode();
        }

        sortByTitle = (RadioButton) fragmentView.findViewById(R.id.sort_by_title);
        // All five handlers keep the same order: store the mode, refresh the active fragment, then
        // dismiss. Storing first means anything that reads the mode during refreshActiveFragment
        // already sees the new choice.
        sortByTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(libraryMode == LibraryMode.LOCAL) {
                    activity.application.setLocalSortingMode(SortingMode.TITLE);
                }
                else {
                    activity.application.setOnlineSortingMode(SortingMode.TITLE);
                }

                activity.refreshActiveFragment();
                dismiss();
            }
        });
        // Only the matching button is checked; this code never unchecks the others.
        if(sortingMode == SortingMode.TITLE) {
            sortByTitle.setChecked(true);
        }

        sortByAuthor = (RadioButton) fragmentView.findViewById(R.id.sort_by_author);
        sortByAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(libraryMode == LibraryMode.LOCAL) {
                    activity.application.setLocalSortingMode(SortingMode.AUTHOR);
                }
                else {
                    activity.application.setOnlineSortingMode(SortingMode.AUTHOR);
                }

                activity.refreshActiveFragment();
                dismiss();
            }
        });
        if(sortingMode == SortingMode.AUTHOR) {
            sortByAuthor.setChecked(true);
        }

        sortByProgress = (RadioButton) fragmentView.findViewById(R.id.sort_by_progress);
        sortByProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(libraryMode == LibraryMode.LOCAL) {
                    activity.application.setLocalSortingMode(SortingMode.PROGRESS);
                }
                else {
                    activity.application.setOnlineSortingMode(SortingMode.PROGRESS);
                }

                activity.refreshActiveFragment();
                dismiss();
            }
        });
        if(sortingMode == SortingMode.PROGRESS) {
            sortByProgress.setChecked(true);
        }

        sortByDownloads = (RadioButton) fragmentView.findViewById(R.id.sort_by_downloads);
        sortByDownloads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(libraryMode == LibraryMode.LOCAL) {
                    activity.application.setLocalSortingMode(SortingMode.DOWNLOADS);
                }
                else {
                    activity.application.setOnlineSortingMode(SortingMode.DOWNLOADS);
                }

                activity.refreshActiveFragment();
                dismiss();
            }
        });
        if(sortingMode == SortingMode.DOWNLOADS) {
            sortByDownloads.setChecked(true);
        }

        sortByValidity = (RadioButton) fragmentView.findViewById(R.id.sort_by_validity);
        sortByValidity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(libraryMode == LibraryMode.LOCAL) {
                    activity.application.setLocalSortingMode(SortingMode.VALIDITY);
                }
                else {
                        activity.application.setOnlineSortingMode(SortingMode.VALIDITY);
                }

                activity.refreshActiveFragment();
                dismiss();
            }
        });
        if(sortingMode == SortingMode.VALIDITY) {
            sortByValidity.setChecked(true);
        }

        // Progress is offered only for the local library and downloads only for the online one,
        // while title, author and validity show in both. In ONLINE mode, for example, four options
        // are visible.
        if(libraryMode == LibraryMode.LOCAL) {
            sortByProgress.setVisibility(View.VISIBLE);
            sortByDownloads.setVisibility(View.GONE);
        }
        else {
            sortByProgress.setVisibility(View.GONE);
            sortByDownloads.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Selects which library's sorting preference the dialog reads and edits.
     */
    public enum LibraryMode {
        LOCAL,
        ONLINE
    }
}
