/*
 * Shows an image from a file path in a zoomable dialog, with a message line and close, share and
 * delete buttons. newInstance stores the message and the path in the arguments, and onViewCreated
 * reads them back. It then loads the image with Glide into a PhotoView and routes the buttons to
 * onClick. Each time the dialog is shown, its window is resized to the screen size capped at 380
 * by 450 dp. Delete asks for confirmation first, and share hands the path to
 * MediaListFragment.shareMedia.
 */
package com.elberio.cutter.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.elberio.cutter.R;
import com.elberio.utils.MediaUtils;

public class ImagePreviewDialog extends DialogFragment implements View.OnClickListener {
    private static final String ARG_MSG = "ARG_MSG";
    private static final String ARG_IPPATH = "ARG_IPPATH";
    /**
     * Set in onViewCreated and read later by the share and delete actions.
     */
    private String imagePath;

    public ImagePreviewDialog() {
    }

    public static ImagePreviewDialog newInstance(String msg, String path) {
        Bundle args = new Bundle();
        args.putString(ARG_IPPATH, path);
        args.putString(ARG_MSG, msg);
        ImagePreviewDialog imagePreviewDialog = new ImagePreviewDialog();
        imagePreviewDialog.setArguments(args);
        return imagePreviewDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        // The window size is applied from the show callback, once the dialog is on screen.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int widthPx = metrics.widthPixels;
                int heightPx = metrics.heightPixels;

                // Screen pixels are converted to dp so the caps below are density-independent,
                // then converted back to pixels for setLayout.
                int widthDp = MediaUtils.pxToDp(getActivity(), widthPx);
                int heightDp = MediaUtils.pxToDp(getActivity(), heightPx);

                // Each side is the smaller of the screen and its cap; a 360 by 640 dp screen gives
                // a window of 360 by 450 dp.
                int dialogWidth = widthDp <= 380 ? widthDp : 380;
                int dialogHeight = heightDp <= 450 ? heightDp : 450;

                int width = MediaUtils.dpToPx(getActivity(), dialogWidth);
                int height = MediaUtils.dpToPx(getActivity(), dialogHeight);


                getDialog().getWindow().setLayout(width, height);
            }
        });
        // attachToRoot is false because the dialog adds the returned view itself.
        return inflater.inflate(R.layout.fragment_image_preview, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvResult = (TextView) view.findViewById(R.id.tvResult);
        PhotoView image = (PhotoView) view.findViewById(R.id.photoView);

        view.findViewById(R.id.ivClose).setOnClickListener(this);
        view.findViewById(R.id.ibShare).setOnClickListener(this);
        view.findViewById(R.id.ibDelete).setOnClickListener(this);

        Bundle args = getArguments();
        imagePath = args.getString(ARG_IPPATH);
        // Glide shows the placeholder until the file decodes, and PhotoView provides pinch zoom on
        // the result.
        Glide.with(this)
                .load(imagePath)
                .apply(new RequestOptions().placeholder(R.drawable.ic_empty_video))
                .into(image);

        tvResult.setText(args.getString(ARG_MSG));
        tvResult.setSelected(true);
    }

    /**
     * Deletion runs only from the positive button; the negative button has no listener and just
     * closes the confirmation.
     */
    public void confirmDelete() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getString(R.string.msg_delete_confirm))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MediaUtils.deleteImageByPath(getActivity(), imagePath);
                        // The preview is closed after deleting, since the image it shows no longer
                        // exists.
                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create()
                .show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivClose:
                dismiss();
                break;
            case R.id.ibShare:
                MediaListFragment.shareMedia(getActivity(), imagePath);
                break;
            case R.id.ibDelete:
                confirmDelete();
                break;
        }
    }

}
