/*
 * Builds one of several modal dialogs, choosing it by an integer type stored in the fragment's
 * arguments: a rating prompt, or a dialog that asks for an output filename together with options
 * for rename, rotate, speed change, GIF conversion or trim. The static factories write the type
 * and the path strings into a Bundle, and onCreateDialog reads them back to build the matching
 * AlertDialog. Each filename dialog replaces its OK button's click handler once the dialog is
 * shown, so a click first runs validateFilename and the dialog stays open until the name is
 * non-empty and not yet taken. The result then goes to the matching listener, which lives in a
 * plain field set by its setter rather than in the arguments, so it must be set again on any
 * fragment the system recreates from its arguments.
 */
package com.elberio.cutter.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.elberio.cutter.R;
import com.elberio.utils.AppPreferences;
import com.elberio.utils.MediaUtils;

import java.io.File;

/**
 * Each filename dialog closes itself only from its own OK handler, after a valid path has been
 * handed to its listener, or through Cancel, a back press or a touch outside.
 */
public class ActionDialogFragment extends DialogFragment {
    /**
     * These fields stay null until their setters are called. When a field is null, OK still
     * validates the name but sends nothing and leaves the dialog open.
     */
    private OnFilenameListener filenameListener = null;
    private OnRotateListener rotateListener = null;
    private OnSpeedListener speedListener = null;
    private OnGifListener gifListener = null;
    private OnTrimListener trimListener = null;

    /**
     * Builds the plain rename dialog. The user edits only the base name, and the extension is a
     * fixed label that validateFilename appends to whatever is typed.
     */
    private Dialog createRenameDialog(final String parentPath, String defaultFilename, final String ext) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_name, null);
        final EditText filenameEdit = (EditText) view.findViewById(R.id.editFilename);
        filenameEdit.setText(defaultFilename);
        TextView txtExt = (TextView) view.findViewById(R.id.txtExt);
        txtExt.setText(ext);
        // The positive button gets a null listener so that it exists, but onShow later puts its
        // own click handler on it. That stops AlertDialog's built-in close-on-click, so a bad name
        // keeps the dialog open.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_enter_filename)
                .setView(view)
                .setPositiveButton(R.string.title_ok, null)
                .setNegativeButton(R.string.title_cancel, null)
                .setCancelable(true)
                .create();

        // Clearing these two window flags lets the EditText inside the dialog take focus from the
        // input method. SOFT_INPUT_STATE_VISIBLE then asks for the soft keyboard to open as soon
        // as the dialog appears. Only the rename dialog does this.
        alertDialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.setCanceledOnTouchOutside(true);

        // getButton returns the dialog's buttons only after the dialog has been shown, so the OK
        // handler is attached inside onShow and not right after create().
        DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For example, parentPath "/sdcard/out", typed text " clip " and ext
                        // ".mp4" give "/sdcard/out/clip.mp4", provided no file exists at that path
                        // yet.
                        String path = validateFilename(filenameEdit, parentPath, ext);
                        if(path != null && filenameListener != null) {
                            filenameListener.onFilenameEntered(path);
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        };

        alertDialog.setOnShowListener(showListener);

        return alertDialog;
    }

    /**
     * type selects the dialog built in onCreateDialog(): 1 rename, 2 rotate, 4 speed, 5 GIF, 6 trim; 3 is the
     * rating dialog from newRatingInstance. These key strings must match the ones read in onCreateDialog().
     */
    public static ActionDialogFragment newInstance(String parentPath, String defaultFilename,
                                                    String ext, int type) {
        ActionDialogFragment dialogFragment = new ActionDialogFragment();
        Bundle args = new Bundle();
        args.putString("parentPath", parentPath);
        args.putString("defaultFilename", defaultFilename);
        args.putString("ext", ext);
        args.putInt("type", type);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Trims the typed name and checks two things in order. First, an empty name shows the
     * enter-filename error on the field and as a toast. Second, a name whose file already exists
     * under parentPath shows the duplicate error. In either case it returns null. Otherwise it
     * returns the absolute path of parentPath joined with name plus ext. The extension is
     * concatenated as given, with nothing inserted.
     */
    private String validateFilename(EditText filenameEdit, String parentPath, String ext) {
        String path = null;
        String filename = filenameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(filename)) {
            filenameEdit.setError(getActivity().getString(R.string.error_enter_filename));
            MediaUtils.showToast(getActivity(), getActivity().getString(R.string.error_enter_filename));
        } else {
            // If parentPath is null, File(String, String) resolves the child name alone, so the
            // existence check and the result both use name plus ext by itself.
            File file = new File(parentPath, filename + ext);
            if (file.exists()) {
                filenameEdit.setError(getActivity().getString(R.string.error_duplicate_filename));
                MediaUtils.showToast(getActivity(), getActivity().getString(R.string.error_duplicate_filename));
            } else {
                path = file.getAbsolutePath();
            }
        }

        return path;
    }

    /**
     * Only "type" is stored. onCreateDialog() reads the path, name and ext keys only for other types.
     */
    public static ActionDialogFragment newRatingInstance() {
        // The type 3 here must match the check at the start of onCreateDialog.
        ActionDialogFragment fragment = new ActionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", 3);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the trim dialog. It has the same filename field and extension label as rename, plus a
     * radio group that decides whether the trimmed output is re-encoded.
     */
    private Dialog createTrimDialog(final String parentPath, String defaultFilename, final String ext) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_trim, null);
        final EditText filenameEdit = (EditText) view.findViewById(R.id.editFilename);
        filenameEdit.setText(defaultFilename);
        TextView txtExt = (TextView) view.findViewById(R.id.txtExt);
        txtExt.setText(ext);
        final RadioGroup encodeGroup = (RadioGroup) view.findViewById(R.id.rgEncode);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_enter_filename)
                .setView(view)
                .setPositiveButton(R.string.title_ok, null)
                .setNegativeButton(R.string.title_cancel, null)
                .setCancelable(true)
                .create();

        alertDialog.setCanceledOnTouchOutside(true);

        DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String path = validateFilename(filenameEdit, parentPath, ext);
                        if(path != null && trimListener != null) {
                            // getCheckedRadioButtonId returns -1 when nothing is checked, so
                            // encode is true only when the rbEncode button is the one selected.
                            // Any other choice, or none, sends false.
                            int id = encodeGroup.getCheckedRadioButtonId();
                            trimListener.onTrimSelected(path, id == R.id.rbEncode);
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        };

        alertDialog.setOnShowListener(showListener);
        return alertDialog;
    }

    /**
     * Builds the GIF conversion dialog. A size spinner sits next to the filename field, and the
     * chosen entry's text is passed on unchanged as the size.
     */
    private Dialog createConvertGifDialog(final String parentPath, String defaultFilename, final String ext) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_conv_gif, null);
        final Spinner spinner = (Spinner) view.findViewById(R.id.spnSize);
        final EditText filenameEdit = (EditText) view.findViewById(R.id.editFilename);
        // Preselects the fifth spinner entry, index 4, so the size array behind spnSize needs at
        // least five items.
        spinner.setSelection(4);
        filenameEdit.setText(defaultFilename);
        TextView txtExt = (TextView) view.findViewById(R.id.txtExt);
        txtExt.setText(ext);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_rotate_option)
                .setView(view)
                .setPositiveButton(R.string.title_ok, null)
                .setNegativeButton(R.string.title_cancel, null)
                .setCancelable(true)
                .create();

        alertDialog.setCanceledOnTouchOutside(true);

        DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String path = validateFilename(filenameEdit, parentPath, ext);
                        if(path != null && gifListener != null) {
                            // The GIF size is sent as the entry's display text. The speed dialog's
                            // quality, by contrast, is sent as a position.
                            String scale = spinner.getSelectedItem().toString();
                            gifListener.onGifSelected(path, scale);
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        };

        alertDialog.setOnShowListener(showListener);
        return alertDialog;
    }

    /**
     * Like the other setters, this replaces any earlier listener. Passing null stops the dialog
     * from sending a result or closing itself on OK.
     */
    public void setGifListener(OnGifListener gifListener) {
        this.gifListener = gifListener;
    }

    /**
     * Receives the validated absolute path from the rename dialog, type 1.
     */
    public interface OnFilenameListener {
        public void onFilenameEntered(String path);
    }

    /**
     * angle is 0, 90, 180 or 270 degrees, or one of the negative flip codes set in the rotate
     * dialog.
     */
    public interface OnRotateListener {
        public void onRotateSelected(String path, int angle);
    }

    /**
     * speed is the integer parsed from the speed spinner. up is the speed switch's state.
     * scaleVideo and scaleAudio come from the video and audio switches. quality is a spinner
     * position.
     */
    public interface OnSpeedListener {
        public void onSpeedSelected(String path, int speed, boolean up, boolean scaleVideo,
                                    boolean scaleAudio, int quality);
    }

    /**
     * size is the text of the selected GIF size entry.
     */
    public interface OnGifListener {
        public void onGifSelected(String path, String size);
    }

    /**
     * encode is true only when the rbEncode radio button was checked.
     */
    public interface OnTrimListener {
        public void onTrimSelected(String path, boolean encode);
    }

    public void setFilenameListener(OnFilenameListener filenameListener) {
        this.filenameListener = filenameListener;
    }

    public void setRotateListener(OnRotateListener rotateListener) {
        this.rotateListener = rotateListener;
    }

    public void setSpeedListener(OnSpeedListener speedListener) {
        this.speedListener = speedListener;
    }

    public void setTrimListener(OnTrimListener trimListener) {
        this.trimListener = trimListener;
    }

    /**
     * Picks the dialog from the "type" argument, so the arguments must come from one of the two
     * factories. For any type other than 1 to 6, dialog stays null and null is returned.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int type = args.getInt("type");
        Dialog dialog = null;

        if (type == 3) {
            // setCancelable(false) means back presses and outside touches do not close the rating
            // prompt, so the user has to press one of its three buttons. These are ordinary button
            // listeners, so the dialog closes after each one runs.
            dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.rating_message)
                    .setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton(R.string.rate_now,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // "Rate now" records the app as rated before opening the app's
                                    // own store page, found by its package name.
                                    AppPreferences.getInstance(getActivity()).setRated(true);
                                    MediaUtils.openAppPage(getActivity(),
                                            getActivity().getPackageName());
                                }
                            }
                    )
                    .setNeutralButton(R.string.rate_never,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // "Never" sets the same rated flag as "Rate now" but opens
                                    // nothing.
                                    AppPreferences.getInstance(getActivity()).setRated(true);
                                }
                            }
                    )
                    .setNegativeButton(R.string.rate_later,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // "Later" leaves the rated flag unchanged and resets the
                                    // stored open count to 1.
                                    AppPreferences.getInstance(getActivity()).setOpenCount(1);
                                }
                            }
                    )
                    .create();

        } else {
            // Every non-rating type needs these three strings. Types 1, 5 and 6 pass them to
            // helper builders, while 2 and 4 are built inline below.
            final String ext = args.getString("ext");
            String defaultFilename = args.getString("defaultFilename");
            final String parentPath = args.getString("parentPath");

            if (type == 1) {
                dialog = createRenameDialog(parentPath, defaultFilename, ext);
            } else if (type == 2) {
                // Builds the rotate dialog: an angle radio group plus the same filename field and
                // extension label.
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rotate, null);
                final RadioGroup angleGroup = (RadioGroup) view.findViewById(R.id.rdgAngle);
                final EditText filenameEdit = (EditText) view.findViewById(R.id.editFilename);
                filenameEdit.setText(defaultFilename);
                TextView txtExt = (TextView) view.findViewById(R.id.txtExt);
                txtExt.setText(ext);
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_rotate_option)
                        .setView(view)
                        .setPositiveButton(R.string.title_ok, null)
                        .setNegativeButton(R.string.title_cancel, null)
                        .setCancelable(true)
                        .create();

                alertDialog.setCanceledOnTouchOutside(true);

                DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String path = validateFilename(filenameEdit, parentPath, ext);
                                if(path != null && rotateListener != null) {
                                    // negative values stand for horizontal (-1) and vertical (-2) flips
                                    int angle = 0;
                                    // If nothing is checked, or the checked id matches none of
                                    // these cases, angle stays at its initial 0.
                                    switch (angleGroup.getCheckedRadioButtonId()) {
                                        case R.id.rdo90:
                                            angle = 90;
                                            break;
                                        case R.id.rdo180:
                                            angle = 180;
                                            break;
                                        case R.id.rdo270:
                                            angle = 270;
                                            break;
                                        case R.id.rdoHflip:
                                            angle = -1;
                                            break;
                                        case R.id.rdoVflip:
                                            angle = -2;
                                            break;
                                    }
                                    rotateListener.onRotateSelected(path, angle);
                                    alertDialog.dismiss();
                                }
                            }
                        });
                    }
                };

                alertDialog.setOnShowListener(showListener);

                dialog = alertDialog;

            } else if (type == 4) {
                // Builds the speed dialog. The direction, audio and video switches, plus the speed
                // and quality spinners, all feed one onSpeedSelected call.
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_speed, null);
                final SwitchCompat switchSpeed = (SwitchCompat) view.findViewById(R.id.switchSpeed);
                final SwitchCompat switchAudio = (SwitchCompat) view.findViewById(R.id.switchAudio);
                final SwitchCompat switchVideo = (SwitchCompat) view.findViewById(R.id.switchVideo);
                final Spinner spinnerSpeed = (Spinner) view.findViewById(R.id.spnSpeed);
                final Spinner spinnerQuality = (Spinner) view.findViewById(R.id.spnQuality);
                final EditText filenameEdit = (EditText) view.findViewById(R.id.editFilename);
                // The speed spinner starts at its first entry and the quality spinner at its
                // second, index 1.
                spinnerSpeed.setSelection(0);
                spinnerQuality.setSelection(1);
                filenameEdit.setText(defaultFilename);
                TextView txtExt = (TextView) view.findViewById(R.id.txtExt);
                txtExt.setText(ext);
                // The speed switch's label follows its state, showing speed up when checked and
                // speed down when not. The same state is later sent as the up flag.
                switchSpeed.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                switchSpeed.setText(b ? R.string.title_speed_up : R.string.title_speed_down);
                            }
                        }
                );

                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_rotate_option)
                        .setView(view)
                        .setPositiveButton(R.string.title_ok, null)
                        .setNegativeButton(R.string.title_cancel, null)
                        .setCancelable(true)
                        .create();

                alertDialog.setCanceledOnTouchOutside(true);

                DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // At least one of the audio or video switches must be on. If both
                                // are off, only a toast appears, the filename is not checked, and
                                // the dialog stays open.
                                if(switchAudio.isChecked() || switchVideo.isChecked()) {
                                    String path = validateFilename(filenameEdit, parentPath, ext);
                                    if(path != null && speedListener != null) {
                                        String speed = spinnerSpeed.getSelectedItem().toString();
                                        // Removing every "x" turns an entry such as "2x" into "2"
                                        // and then into the integer 2. Integer.parseInt accepts
                                        // only an integer, so every speed entry must be
                                        // whole-number digits plus x characters.
                                        speed = speed.replace("x", "");

                                        int s = Integer.parseInt(speed);
                                        // up is the speed switch's state. quality is the
                                        // zero-based spinner position, not the item text.
                                        speedListener.onSpeedSelected(path, s, switchSpeed.isChecked(),
                                                switchVideo.isChecked(), switchAudio.isChecked(),
                                                spinnerQuality.getSelectedItemPosition());
                                        alertDialog.dismiss();
                                    }
                                } else {
                                    // Uses a toast rather than a field error, because the problem
                                    // is in the switches and not in the filename.
                                    MediaUtils.showToast(getActivity(),
                                            getActivity().getString(R.string.error_choose_speed_option));
                                }
                            }
                        });
                    }
                };

                alertDialog.setOnShowListener(showListener);

                dialog = alertDialog;
            } else if(type == 5) {
                // The GIF and trim dialogs come from helper builders that take the same three
                // argument strings as rename.
                dialog = createConvertGifDialog(parentPath, defaultFilename, ext);
            } else if(type == 6) {
                dialog = createTrimDialog(parentPath, defaultFilename, ext);
            }

        }

        // Here the dialog is the rating prompt, one of the five filename dialogs, or null for an
        // unknown type.
        return dialog;
    }
}
