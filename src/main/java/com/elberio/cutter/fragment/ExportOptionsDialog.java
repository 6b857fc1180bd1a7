/*
 * Builds one of four option dialogs, chosen by the integer "type" argument that the factory
 * methods store: audio extraction, merge, effect export, or saving frame settings to preferences.
 * onCreateDialog reads the arguments and hands off to the matching builder. The three export
 * dialogs check the typed filename against the target folder, then pass the absolute output path
 * and the spinner positions to the listener registered for that type. The frame-setting dialog
 * writes straight to AppPreferences instead. Listeners live only in fields, so callers set them on
 * the instance returned by a factory method; if none is set, OK leaves the dialog open.
 */
package com.elberio.cutter.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elberio.cutter.R;
import com.elberio.utils.AppPreferences;
import com.elberio.utils.MediaUtils;

import java.io.File;

public class ExportOptionsDialog extends DialogFragment {
	/**
	 * Only the listener that matches the dialog type is ever called. Any of them may stay null, in
	 * which case OK runs validation and then does nothing more.
	 */
	private ExtractOptionListener extractListener = null;
	private MergeOptionListener mergeListener = null;
	private EffectSelectListener effectListener = null;

	/**
	 * Dialog for selecting effect
	 */
	private Dialog createEffectDialog(final String parentPath, String defaultFilename,
			final String ext) {
		// Drawables line up by index with the video_effects string array, so item i pairs
		// iconArray[i] with nameArray[i], and that index is what reaches onEffectSelected. The
		// array needs at least as many names as there are icons.
		int[] iconArray = new int[] { R.drawable.original, R.drawable.cross_process, R.drawable.hflip,
				R.drawable.lutyuv, R.drawable.lutyuv128, R.drawable.negate, R.drawable.edgedetect,
				R.drawable.swapuv, R.drawable.tile2_2, R.drawable.unsharp, R.drawable.unsharp_luma_msize,
				R.drawable.vignette, R.drawable.vintage };
		String[] nameArray = getResources().getStringArray(R.array.video_effects);

		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_effect, null);
		final Spinner pictureSizeSpinner = (Spinner) view.findViewById(R.id.spnPictureSize);
		final Spinner qualitySpinner = (Spinner) view.findViewById(R.id.spnQuality);
		final EditText filenameField = (EditText) view.findViewById(R.id.editFilename);
		final LinearLayout effectChildLayout = (LinearLayout) view.findViewById(R.id.effectChildLayout);
		// The container's tag holds the currently selected effect index. It starts at 0, which
		// matches the mark shown on the first item below.
		effectChildLayout.setTag(0);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < iconArray.length; i++) {
			final View effectView = inflater.inflate(R.layout.item_effect, null, false);
			// Each item's tag is its own index, and a click copies it to the container tag.
			effectView.setTag(i);
			((ImageView) effectView.findViewById(R.id.imgIcon)).setImageDrawable(getResources().getDrawable(
					iconArray[i]));
			((TextView) effectView.findViewById(R.id.txtEffect)).setText(nameArray[i]);
			if (i == 0) {
				effectView.findViewById(R.id.imgMark).setVisibility(View.VISIBLE);
			}

			effectChildLayout.addView(effectView);
			effectView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Every mark is cleared before the clicked one is shown, so one item is marked
					// after each click. For example, clicking item 5 after item 0 hides 0's mark,
					// shows 5's, and sets the container tag to 5.
					for (int i = 0; i < effectChildLayout.getChildCount(); i++) {
						effectChildLayout.getChildAt(i).findViewById(R.id.imgMark)
								.setVisibility(View.GONE);
					}
					v.findViewById(R.id.imgMark).setVisibility(View.VISIBLE);
					effectChildLayout.setTag(v.getTag());
				}
			});

		}

		// These defaults are spinner positions, not values: the fourth picture-size entry and the
		// second quality entry.
		pictureSizeSpinner.setSelection(3);
		qualitySpinner.setSelection(1);
		filenameField.setText(defaultFilename);
		((TextView) view.findViewById(R.id.txtExt)).setText(ext);

		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.title_rotate_option)
				.setView(view).setPositiveButton(R.string.title_ok, null)
				.setNegativeButton(R.string.title_cancel, null).setCancelable(true).create();

		dialog.setCanceledOnTouchOutside(true);
		// The OK handler is replaced once the dialog is shown, because a listener given to
		// setPositiveButton would dismiss the dialog on every click. Here the dialog closes only
		// when validation succeeds and a listener is set.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String outputPath = validateFilename(filenameField, parentPath, ext);
						if (outputPath != null && effectListener != null) {
							// The tag always holds an Integer copied from an item tag, so toString
							// followed by parseInt recovers the index.
							int selectedEffect = Integer.parseInt(effectChildLayout.getTag().toString());
							effectListener.onEffectSelected(outputPath,
									pictureSizeSpinner.getSelectedItemPosition(),
									qualitySpinner.getSelectedItemPosition(), selectedEffect);
							dialog.dismiss();
						}
					}
				});
			}
		});

		return dialog;
	}

	/**
	 * Create a new instance of ExportOptionsDialog
	 * 
	 * @param parentPath
	 *            -- Path where output file will be generated.
	 * @param defaultFilename
	 *            -- Default filename to show on dialog
	 * @param ext
	 *            -- file extension to display on dialog
	 * @param dialogType
	 *            -- Type of dialog
	 */
	public static ExportOptionsDialog newInstance(String parentPath, String defaultFilename,
			String ext, int dialogType) {
		// Values go into the arguments Bundle, not fields, so onCreateDialog can read them again
		// when the framework re-creates the fragment.
		ExportOptionsDialog f = new ExportOptionsDialog();

		Bundle args = new Bundle();
		args.putString("parentPath", parentPath);
		args.putString("defaultFilename", defaultFilename);
		args.putString("ext", ext);
		args.putInt("type", dialogType);
		f.setArguments(args);

		return f;
	}

	/**
	 * Validate the given filename. If filename is not valid, set error on editText.
	 * 
	 * @param filenameField
	 *            -- EditText for filename
	 * @param parentPath
	 *            -- Path where new file will create
	 * @param ext
	 *            -- file extension appended to the filename
	 * @return -- Absolute path of the valid filename.
	 */
	private String validateFilename(EditText filenameField, String parentPath, String ext) {
		// Stays null on either error, and callers take a null result to mean the dialog should
		// stay open.
		String outputPath = null;
		// Spaces around the name are trimmed, so a field holding only spaces counts as empty.
		String filename = filenameField.getText().toString().trim();

		if (TextUtils.isEmpty(filename)) {
			filenameField.setError(getActivity().getString(R.string.error_enter_filename));
			MediaUtils.showToast(getActivity(), getActivity().getString(R.string.error_enter_filename));
		} else {
			// ext is appended as is, with no separator added. For example, parentPath /out, text "
			// clip " and ext .mp3 give /out/clip.mp3.
			File outputFile = new File(parentPath, filename + ext);
			// An existing file is never overwritten from here; the user has to choose another
			// name.
			if (outputFile.exists()) {
				filenameField.setError(getActivity().getString(R.string.error_duplicate_filename));
				MediaUtils.showToast(getActivity(), getActivity().getString(R.string.error_duplicate_filename));
			} else {
				outputPath = outputFile.getAbsolutePath();
			}
		}
		return outputPath;
	}

	public static ExportOptionsDialog newFrameSettingInstance() {
		ExportOptionsDialog f = new ExportOptionsDialog();

		Bundle args = new Bundle();
		// onCreateDialog still reads these three keys, but createFrameSettingDialog uses none of
		// them, so empty strings are enough.
		args.putString("parentPath", "");
		args.putString("defaultFilename", "");
		args.putString("ext", "");
		// 4: frame setting dialog
		args.putInt("type", 4);
		f.setArguments(args);

		return f;
	}

	/*
	 * Edit frame setting of preference
	 */
	private Dialog createFrameSettingDialog() {
		int[] iconArray = new int[] { R.drawable.original, R.drawable.cross_process, R.drawable.hflip,
				R.drawable.lutyuv, R.drawable.lutyuv128, R.drawable.negate, R.drawable.edgedetect,
				R.drawable.swapuv, R.drawable.tile2_2, R.drawable.unsharp, R.drawable.unsharp_luma_msize,
				R.drawable.vignette, R.drawable.vintage };
		String[] nameArray = getResources().getStringArray(R.array.video_effects);

		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_frame_setting, null);
		final Spinner pictureSizeSpinner = (Spinner) view.findViewById(R.id.spnPictureSize);
		// set previous frame size
		String frameSize = AppPreferences.getInstance(getActivity()).getFrameSize();
		for (int i = 0; i < pictureSizeSpinner.getCount(); i++) {
			if (pictureSizeSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(frameSize)) {
				pictureSizeSpinner.setSelection(i);
				break;
			}
		}
		final LinearLayout effectChildLayout = (LinearLayout) view.findViewById(R.id.effectChildLayout);

		// set previous effect
		int frameEffect = AppPreferences.getInstance(getActivity()).getFrameEffect();
		effectChildLayout.setTag(frameEffect);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < iconArray.length; i++) {
			final View effectView = inflater.inflate(R.layout.item_effect, null, false);
			effectView.setTag(i);
			((ImageView) effectView.findViewById(R.id.imgIcon)).setImageDrawable(getResources().getDrawable(
					iconArray[i]));
			((TextView) effectView.findViewById(R.id.txtEffect)).setText(nameArray[i]);

			if (i == frameEffect) {
				effectView.findViewById(R.id.imgMark).setVisibility(View.VISIBLE);
			}

			effectChildLayout.addView(effectView);
			effectView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					for (int i = 0; i < effectChildLayout.getChildCount(); i++) {
						effectChildLayout.getChildAt(i).findViewById(R.id.imgMark)
								.setVisibility(View.GONE);
					}
					v.findViewById(R.id.imgMark).setVisibility(View.VISIBLE);
					effectChildLayout.setTag(v.getTag());
				}
			});

		}

		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.title_rotate_option)
				.setView(view).setPositiveButton("Save", null)
				.setNegativeButton(R.string.title_cancel, null).setCancelable(true).create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Size is saved as the selected entry's text rather than its position,
						// which is why the lookup above compares strings. No filename is involved
						// here, so no validation runs.
						int selectedEffect = Integer.parseInt(effectChildLayout.getTag().toString());
						AppPreferences.getInstance(getActivity()).setFrameEffect(selectedEffect);
						AppPreferences.getInstance(getActivity()).setFrameSize(
								pictureSizeSpinner.getSelectedItem().toString());
						dialog.dismiss();
					}
				});
			}
		});

		return dialog;
	}

	/**
	 * Dialog for setting merge option
	 */
	private Dialog createMergeDialog(final String parentPath, String defaultFilename,
			final String ext) {
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_merge, null);
		final Spinner pictureSizeSpinner = (Spinner) view.findViewById(R.id.spnPictureSize);
		final Spinner qualitySpinner = (Spinner) view.findViewById(R.id.spnQuality);
		final EditText filenameField = (EditText) view.findViewById(R.id.editFilename);

		// These are the same default positions as in the effect dialog.
		pictureSizeSpinner.setSelection(3);
		qualitySpinner.setSelection(1);
		filenameField.setText(defaultFilename);
		((TextView) view.findViewById(R.id.txtExt)).setText(ext);

		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.title_rotate_option)
				.setView(view).setPositiveButton(R.string.title_ok, null)
				.setNegativeButton(R.string.title_cancel, null).setCancelable(true).create();

		dialog.setCanceledOnTouchOutside(true);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				okButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						String outputPath = validateFilename(filenameField, parentPath, ext);
						if (outputPath != null && mergeListener != null) {
							mergeListener.onMergeConfirmed(outputPath,
									pictureSizeSpinner.getSelectedItemPosition(),
									qualitySpinner.getSelectedItemPosition());
							dialog.dismiss();
						}
					}
				});
			}
		});

		return dialog;
	}

	/**
	 * Dialog for extracting mp3, returns AlertDialog
	 */
	private Dialog createExtractDialog(final String parentPath, String defaultFilename,
			final String ext) {
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_extract_mp3, null);
		final Spinner bitrateSpinner = (Spinner) view.findViewById(R.id.spnBitrate);
		final EditText filenameField = (EditText) view.findViewById(R.id.editFilename);

		// The sixth bitrate entry is the default position.
		bitrateSpinner.setSelection(5);
		filenameField.setText(defaultFilename);
		((TextView) view.findViewById(R.id.txtExt)).setText(ext);

		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.title_rotate_option)
				.setView(view).setPositiveButton(R.string.title_ok, null)
				.setNegativeButton(R.string.title_cancel, null).setCancelable(true).create();

		dialog.setCanceledOnTouchOutside(true);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				okButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						String outputPath = validateFilename(filenameField, parentPath, ext);
						if (outputPath != null && extractListener != null) {
							extractListener.onExtractConfirmed(outputPath,
									bitrateSpinner.getSelectedItemPosition());
							dialog.dismiss();
						}
					}
				});
			}
		});

		return dialog;
	}

	public void setEffectListener(EffectSelectListener effectListener) {
		this.effectListener = effectListener;
	}

	public void setExtractListener(ExtractOptionListener extractListener) {
		this.extractListener = extractListener;
	}

	public void setMergeListener(MergeOptionListener mergeListener) {
		this.mergeListener = mergeListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();

		// getInt returns 0 when the key is missing, and 0, like any other unknown type, falls
		// through to the null return.
		int type = args.getInt("type");
		String ext = args.getString("ext");
		String defaultFilename = args.getString("defaultFilename");
		String parentPath = args.getString("parentPath");

		// 1: extract mp3, 2: merge, 3: effect, 4: frame setting
		if (type == 1) {
			return createExtractDialog(parentPath, defaultFilename, ext);
		} else if (type == 2) {
			return createMergeDialog(parentPath, defaultFilename, ext);
		} else if (type == 3) {
			return createEffectDialog(parentPath, defaultFilename, ext);
		} else if (type == 4) {
			return createFrameSettingDialog();
		} else {
			return null;
		}
	}

	/**
	 * Called with the validated absolute path and the bitrate spinner position when OK passes
	 * validation.
	 */
	public interface ExtractOptionListener {
		void onExtractConfirmed(String outputPath, int bitratePosition);
	}

	/**
	 * Called with the validated absolute path and the picture-size and quality spinner positions.
	 */
	public interface MergeOptionListener {
		void onMergeConfirmed(String outputPath, int pictureSizePosition, int qualityPosition);
	}

	/**
	 * Also receives the index of the marked effect, which follows the order of the icon array.
	 */
	public interface EffectSelectListener {
		void onEffectSelected(String outputPath, int pictureSizePosition, int qualityPosition,
				int effectPosition);
	}

}
