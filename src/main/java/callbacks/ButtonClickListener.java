package callbacks;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import in.obnonor.dop.PdfFileProvider;
import in.obnonor.dop.PdfViewerActivity;

import java.io.File;

/**
 * The PDF viewer's buttons: mode 0 goes back, mode 1 shares the PDF.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final PdfViewerActivity activity;
    public final int mode;

    public ButtonClickListener(PdfViewerActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        // Modes other than 0 and 1 do nothing.
        switch (mode) {
            case 0:
                activity.finish();
                break;
            case 1:
                // Another app cannot read this app's files by path, so it gets a content:// Uri
                // that PdfFileProvider serves, with read access granted for this intent.
                Uri uri = PdfFileProvider.uriFor(new File(activity.pdfPath));
                Intent send = new Intent(Intent.ACTION_SEND);
                // The MIME type lets the chooser offer only apps that accept a PDF.
                send.setType("application/pdf");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                // Without this grant the receiving app cannot open the Uri, because the provider
                // is not exported.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(send, "Share PDF"));
                break;
        }
    }
}
