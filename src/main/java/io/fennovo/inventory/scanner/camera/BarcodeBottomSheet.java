package io.fennovo.inventory.scanner.camera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import io.fennovo.inventory.R;

import java.util.List;

public class BarcodeBottomSheet extends BottomSheetDialogFragment {
    public DecoratedBarcodeView barcodeView;
    public BeepManager beepManager;
    public Handler handler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        beepManager = new BeepManager(requireActivity());
        handler = new Handler();

        return inflater.inflate(R.layout.barcode_bottom_dialog, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        barcodeView = view.findViewById(R.id.zxing_barcode_scanner);
        Intent intent = new Intent();
        barcodeView.initializeFromIntent(intent);
        barcodeView.decodeSingle(callback);
        barcodeView.getBarcodeView().resume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // However the sheet goes away, the camera is closed and a pending dismiss is dropped.
        barcodeView.getBarcodeView().pause();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Callback after a code is scanned
     */
    public BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            beepManager.playBeepSoundAndVibrate();
            final Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof BarcodeResultListener) {
                // send the callback to the parent fragment to handle
                ((BarcodeResultListener)parentFragment).onBarcodeResult(result);
                // pause for a little while after the result to stop the scanner, then dismiss
                barcodeView.getBarcodeView().pause();
                handler.postDelayed(() -> {
                    dismiss();
                }, 500);
            } else if (getActivity() instanceof BarcodeResultListener) {
                // send the callback to the activity to handle
                ((BarcodeResultListener)getActivity()).onBarcodeResult(result);
                // pause for a little while after the result to stop the scanner, then dismiss
                barcodeView.getBarcodeView().pause();
                handler.postDelayed(() -> {
                    dismiss();
                }, 500);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };
}
