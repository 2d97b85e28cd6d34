/*
 * Display settings dialog for the reader that covers text size, colour scheme and page padding.
 * refresh looks up each control in the inflated layout and checks the preset radio button whose
 * colours equal the stored text and background colours. It then wires listeners that write the
 * choice to the application object and reload the book view. The size, preset-colour and padding
 * buttons close the dialog after applying. The user-colours button keeps it open so that its two
 * colour pickers can be used. Custom colours are stored separately from the active ones, so
 * switching to a preset keeps them.
 */
package cz.lannotra.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import cz.lannotra.android.R;
import cz.lannotra.android.views.BookView;

public class DisplaySettingsFragment extends BaseFragment {
	private BookView bookView;
	private Button textSizeMinus, textSizePlus;
	private RadioButton dayColors, nightColors, sepiaColors, userColors;
	private Button userTextColor, userBackgroundColor;
	private View userTextColorIndicator, userBackgroundColorIndicator;
	private View smallPadding, bigPadding, mediumPadding;

	public DisplaySettingsFragment() {
	}

	public DisplaySettingsFragment(BookView bookView) {
		// Supplies the book view that every listener reloads after a change.
		this.bookView = bookView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = (ViewGroup) inflater.inflate(R.layout.display_settings, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void refresh() {
		super.refresh();

		// velikost textu
		textSizeMinus = (Button) fragmentView.findViewById(R.id.text_size_minus);
		textSizeMinus.setOnClickListener(view -> {
			// Each tap moves the size by 5, so 20.0 becomes 15.0 here and 25.0 with the plus
			// button.
			activity.application.setTextSize(activity.application.getTextSize() - 5.0F);
			// Text size and padding change the layout, so the current page is reloaded before the
			// adapter; colour changes below reload only the adapter.
			bookView.reloadCurrentPage();
			bookView.reloadAdapter(true);
			dismiss();
		});
		textSizePlus = (Button) fragmentView.findViewById(R.id.text_size_plus);
		textSizePlus.setOnClickListener(view -> {
			activity.application.setTextSize(activity.application.getTextSize() + 5.0F);
			bookView.reloadCurrentPage();
			bookView.reloadAdapter(true);
			dismiss();
		});

		// barevne schema
		dayColors = (RadioButton) fragmentView.findViewById(R.id.day_colors);
		dayColors.setOnClickListener(view -> {
			activity.application.setTextColor(Color.BLACK);
			activity.application.setBackgroundColor(Color.WHITE);
			bookView.reloadAdapter(true);
			dismiss();
		});
		// A preset is checked only when both stored colours equal it exactly. Otherwise none of
		// the three presets is checked, and this code never checks the user-colours button.
		if (activity.application.getTextColor() == Color.BLACK && activity.application.getBackgroundColor() == Color.WHITE) {
			dayColors.setChecked(true);
		}
		nightColors = (RadioButton) fragmentView.findViewById(R.id.night_colors);
		nightColors.setOnClickListener(view -> {
			activity.application.setTextColor(Color.WHITE);
			activity.application.setBackgroundColor(Color.BLACK);
			bookView.reloadAdapter(true);
			dismiss();
		});
		if (activity.application.getTextColor() == Color.WHITE && activity.application.getBackgroundColor() == Color.BLACK) {
			nightColors.setChecked(true);
		}
		sepiaColors = (RadioButton) fragmentView.findViewById(R.id.sepia_colors);
		sepiaColors.setOnClickListener(view -> {
			activity.application.setTextColor(getResources().getColor(R.color.sepia_text));
			activity.application.setBackgroundColor(getResources().getColor(R.color.sepia_background));
			bookView.reloadAdapter(true);
			dismiss();
		});
		if (activity.application.getTextColor() == getResources().getColor(R.color.sepia_text) && activity.application.getBackgroundColor() == getResources().getColor(R.color.sepia_background)) {
			sepiaColors.setChecked(true);
		}

		userColors = (RadioButton) fragmentView.findViewById(R.id.user_colors);
		// Copies the saved custom colours into the active ones. Unlike the presets, it does not
		// dismiss the dialog, so the pickers shown by the checked-change listener below stay
		// usable.
		userColors.setOnClickListener(view -> {
			activity.application.setTextColor(activity.application.getUserTextColor());
			activity.application.setBackgroundColor(activity.application.getUserBackgroundColor());
			bookView.reloadAdapter(true);
		});

		userTextColorIndicator = fragmentView.findViewById(R.id.user_text_color_indicator);
		// Each indicator is a swatch filled with the saved custom colour.
		userTextColorIndicator.setBackgroundColor(activity.application.getUserTextColor());
		userTextColor = (Button) fragmentView.findViewById(R.id.user_text_color);
		// Opens a colour wheel with no alpha slider, starting at the saved custom text colour.
		// Submit saves the colour and updates the swatch. It applies the colour to the book, and
		// closes the dialog, only while user colours is checked. Cancel does nothing.
		View.OnClickListener userTextColorListener = view -> ColorPickerDialogBuilder
				.with(activity)
				.setTitle(activity.application.getString(R.string.user_text_color))
				.initialColor(activity.application.getUserTextColor())
				.wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
				.showAlphaSlider(false)
				.setPositiveButton(activity.application.getString(R.string.submit), (d, lastSelectedColor, allColors) -> {
					activity.application.setUserTextColor(lastSelectedColor);
					userTextColorIndicator.setBackgroundColor(lastSelectedColor);

					if (userColors.isChecked()) {
						activity.application.setTextColor(lastSelectedColor);
						bookView.reloadAdapter(true);
						dismiss();
					}
				})
				.setNegativeButton(activity.application.getString(R.string.cancel), (d, i) -> {
				})
				.build()
				.show();

		userTextColor.setOnClickListener(userTextColorListener);
		// The button and its swatch open the same picker.
		userTextColorIndicator.setOnClickListener(userTextColorListener);

		userBackgroundColorIndicator = fragmentView.findViewById(R.id.user_background_color_indicator);
		userBackgroundColorIndicator.setBackgroundColor(activity.application.getUserBackgroundColor());
		userBackgroundColor = (Button) fragmentView.findViewById(R.id.user_background_color);
		// Same flow as the text-colour picker, for the custom background colour.
		View.OnClickListener userBackgroundColorListener = view -> ColorPickerDialogBuilder
				.with(activity)
				.setTitle(activity.application.getString(R.string.user_background_color))
				.initialColor(activity.application.getUserBackgroundColor())
				.wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
				.showAlphaSlider(false)
				.setPositiveButton(activity.application.getString(R.string.submit), (d, lastSelectedColor, allColors) -> {
					activity.application.setUserBackgroundColor(lastSelectedColor);
					userBackgroundColorIndicator.setBackgroundColor(lastSelectedColor);

					if (userColors.isChecked()) {
						activity.application.setBackgroundColor(lastSelectedColor);
						bookView.reloadAdapter(true);
						dismiss();
					}
				})
				.setNegativeButton(activity.application.getString(R.string.cancel), (d, i) -> {
				})
				.build()
				.show();

		userBackgroundColor.setOnClickListener(userBackgroundColorListener);
		userBackgroundColorIndicator.setOnClickListener(userBackgroundColorListener);

		// The direct call sets the initial visibility, because the listener reacts only to later
		// check changes.
		userColors.setOnCheckedChangeListener((button, isChecked) -> fixUserColorsVisibility(isChecked));
		fixUserColorsVisibility(userColors.isChecked());

		// odsazeni stran
		smallPadding = fragmentView.findViewById(R.id.small_page_padding);
		mediumPadding = fragmentView.findViewById(R.id.medium_page_padding);
		bigPadding = fragmentView.findViewById(R.id.big_page_padding);
		smallPadding.setOnClickListener(view -> {
			// Padding values come from dimension resources converted to pixels, so the stored
			// value depends on screen density.
			activity.application.setPagePadding(getResources().getDimensionPixelSize(R.dimen.small_page_padding));
			bookView.reloadCurrentPage();
			bookView.reloadAdapter(true);
			dismiss();
		});
		mediumPadding.setOnClickListener(view -> {
			activity.application.setPagePadding(getResources().getDimensionPixelSize(R.dimen.medium_page_padding));
			bookView.reloadCurrentPage();
			bookView.reloadAdapter(true);
			dismiss();
		});
		bigPadding.setOnClickListener(view -> {
			activity.application.setPagePadding(getResources().getDimensionPixelSize(R.dimen.big_page_padding));
			bookView.reloadCurrentPage();
			bookView.reloadAdapter(true);
			dismiss();
		});
	}

	private void fixUserColorsVisibility(boolean isChecked) {
		// Toggles all four custom-colour controls together; GONE also removes them from the
		// layout, not just from view.
		if (isChecked) {
			userTextColor.setVisibility(View.VISIBLE);
			userTextColorIndicator.setVisibility(View.VISIBLE);
			userBackgroundColor.setVisibility(View.VISIBLE);
			userBackgroundColorIndicator.setVisibility(View.VISIBLE);
		} else {
			userTextColor.setVisibility(View.GONE);
			userTextColorIndicator.setVisibility(View.GONE);
			userBackgroundColor.setVisibility(View.GONE);
			userBackgroundColorIndicator.setVisibility(View.GONE);
		}
	}
}
