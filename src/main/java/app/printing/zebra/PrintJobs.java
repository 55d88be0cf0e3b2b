/*
 * Prints labels on a bonded Bluetooth printer through the Zebra SDK. listBondedPrinters and
 * showPrinterChooser let the user pick a printer and deliver its address through a
 * SynchronousQueue. printJob then opens a PrinterConnection to that address, stores any images
 * named by the $image entries of the label data, and sends the filled template. Each image entry
 * carries its own path and settings, which PrinterSettings parses.
 */
package app.printing.zebra;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;

import app.cache.list.SessionTracer;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.ZebraImageFactory;
import com.zebra.sdk.graphics.ZebraImageI;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.SynchronousQueue;

public class PrintJobs {

    /**
     * Images are stored before the label is printed. prepareDevice and storeImage leave the
     * connection open, and printLabel reuses it; it is closed before printJob returns or throws.
     * length receives the character count of one filled copy.
     */
    public static void printJob(Map<String, String> lbData, String imageBasePath, String printTemplate, String printerMac, int copies, IntHolder length) throws ConnectionException, ZebraIllegalArgumentException, ZebraPrinterLanguageUnknownException, IOException {

        PrinterConnection connection = new PrinterConnection();
        connection.setBluetoothAddress(printerMac);
        // Images come from map entries whose keys start with "$image". With none, prepareDevice is
        // skipped and printLabel opens the connection itself.
        List<String> images = TemplateFiller.collectImagePaths(lbData);

        try {
            if (images.size() > 0) {
                connection.prepareDevice();
                logMessage("Sending images to Printer ");
                sendImages(connection, images, imageBasePath);
            }

            // An empty template name sends nothing and leaves length unchanged, although images
            // may already have been stored.
            if (!StringUtils.isEmpty(printTemplate)) {
                String label = TemplateFiller.fillTemplate(printTemplate, lbData);
                length.value = label.length();
                connection.printLabel(label, copies);
            }
        } finally {
            connection.close();
        }
    }

    /**
     * The dialog cannot be dismissed without a choice. offer on a SynchronousQueue hands the
     * address only to a thread already blocked in take or poll. If none is waiting, offer returns
     * false and the choice is dropped, so a consumer must already be waiting on a thread other
     * than the one showing the dialog.
     */
    public static void showPrinterChooser(Context context, final Vector<BluetoothDevice> devices, final SynchronousQueue<String> queue) {

        final CharSequence[] choices = toDeviceNames(devices);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(false).setTitle(Messages.get("ChoosePrinterDailog"));
        builder.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Index i maps back to devices because toDeviceNames keeps the vector's order.
                queue.offer(devices.get(i).getAddress());
                dialogInterface.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Keeps only bonded devices whose major class is imaging, and returns an empty vector when
     * none match.
     */
    public static Vector<BluetoothDevice> listBondedPrinters() {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        Vector<BluetoothDevice> printers = new Vector<BluetoothDevice>();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                int dc = device.getBluetoothClass().getMajorDeviceClass();
                if (dc == BluetoothClass.Device.Major.IMAGING)
                    printers.add(device);
            }
        }

        return printers;
    }

    private static CharSequence[] toDeviceNames(Vector<BluetoothDevice> devices) {
        CharSequence[] names = new CharSequence[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            names[i] = devices.elementAt(i).getName();
        }

        return names;
    }


    /**
     * Each entry has the form "path|code^value|...". A missing file or an undecodable image throws
     * and skips the remaining images; printJob then closes the connection.
     */
    private static void sendImages(PrinterConnection printerConnection, List<String> images, String basePath) throws ConnectionException, ZebraIllegalArgumentException, ZebraPrinterLanguageUnknownException, IOException {

        for (String imageData : images) {

            PrinterSettings settings = new PrinterSettings(imageData);
            String imagePath = settings.getSetting(PrinterParameter.ImagePath);
            Integer width = settings.getSetting(PrinterParameter.HorizontalDotWidth);
            PrinterLanguage lang = settings.getSetting(PrinterParameter.PrinterLanguage);

            // Without a "pl" setting the image is stored through a CPCL printer handle.
            if (lang == null)
                lang = PrinterLanguage.CPCL;

            File file = new File(StringUtils.joinPath(basePath, imagePath));
            if (!file.exists()) {

                logMessage(String.format("Image file %s for printing  not found ", file.getAbsolutePath()));
                throw new FileNotFoundException("Image file not found " + file.getName());
            }

            ZebraImageI zebraImage;
            try {
                logMessage("Decoding Image File " + file.getAbsolutePath());
                zebraImage = ZebraImageFactory.getImage(BitmapFactory.decodeFile(file.getAbsolutePath()));
            } catch (Exception ex) {
                logMessage("Error decoding image file" + file.getAbsolutePath());
                throw new IOException(String.format("Image format %s cannot be decoded ", file.getAbsolutePath()));
            }

            double scaleRatio;

            if (width == null) {
                scaleRatio = 1.0;
            } else {
                // Scaling keeps the aspect ratio. With dw 400 and an 800x600 image the ratio is
                // 0.5 and the stored size is 400x300; without dw the original size is used.
                scaleRatio = width / (double) zebraImage.getWidth();
            }

            // The stored name is the file name up to its first dot, so "logo.v2.png" is stored as
            // "logo".
            String printerFilename = file.getName().split("\\.")[0];

            logMessage("Sending  Image File to Printer" + file.getAbsolutePath());
            printerConnection.storeImage(printerFilename, zebraImage
                    , (int) (zebraImage.getWidth() * scaleRatio)
                    , (int) (zebraImage.getHeight() * scaleRatio), lang);

        }
    }

    /**
     * Messages go both to the session tracer and to the file log at level 2.
     */
    private static void logMessage(String message) {
        AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations, message);
        Services.fileOptions.logError(2, message, null);
    }

}
