/*
 * Wraps one Zebra SDK connection to a printer, and the address must be set before any other call.
 * connect opens the connection lazily and reuses it while it stays connected, so prepareDevice,
 * storeImage and printLabel can share it in sequence. A CPCL printer handle is created with each
 * new connection. printLabel closes the connection, and so does any failing call; the next call
 * then builds a new one.
 */
package app.printing.zebra;

import app.cache.list.SessionTracer;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionBuilder;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.ZebraImageI;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;

import java.nio.charset.Charset;

public class PrinterConnection {

    private Connection connection;
    private String address;
    private ZebraPrinter printer;

    private void logMessage(String message) {
        AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations, message);
        Services.fileOptions.logError(2, message, null);
    }

    /**
     * The "BT:" prefix is the connection-string form ConnectionBuilder uses to select a Bluetooth
     * connection.
     */
    public void setBluetoothAddress(String printerAddr) {
        this.setAddress("BT:" + printerAddr);
    }


    public void setAddress(String address) {
        this.address = address;
    }

    private void connect() throws ConnectionException {
        try {
            // A closed connection is replaced by a fresh one rather than reopened, and a new
            // printer handle is created along with it.
            if (connection == null || !connection.isConnected()) {
                this.connection = ConnectionBuilder.build(address);
                this.connection.open();
                this.printer = ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, connection);
            }
        } catch (Exception e) {
            logMessage("Error in opening Connection to Printer " + e.getMessage());
            throw e;
        }
    }

    /**
     * Sends labelData as ASCII bytes once per label; characters outside ASCII are written as '?'.
     * Any failure is rethrown as a ConnectionException that carries only the message. The
     * connection is closed on every exit, so the next call reconnects. With 0 labels the
     * connection is still opened and closed.
     */
    public void printLabel(String labelData, int numberOfLabels) throws ConnectionException {

        logMessage("Printing Label " + labelData);

        try {

            this.connect();
            for (int i = 0; i < numberOfLabels; i++) {
                this.connection.write(labelData.getBytes(Charset.forName("ASCII")));
            }
            this.connection.close();
        } catch (Exception exception) {
            throw new ConnectionException(exception.getMessage());
        } finally {
            if (this.connection != null)
                this.connection.close();

        }
    }

    public void close() throws ConnectionException {
        if (this.connection != null)
            this.connection.close();
    }

    public void prepareDevice() throws ConnectionException {
        try {
            this.connect();
            // This changes only the printer's setting, and the handle created in connect remains a
            // CPCL one. storeImage can ask for another language on each call.
            logMessage("DevicePrinter: Setting Language to ZPL");
            // Set the printer command languages to ZPL and remove all saved images and formats.

            // Configure the Printer Language to ZPL
            byte[] configLabel = "! U1 setvar \"device.languages\" \"zpl\" \r\n\r\n".getBytes(Charset.forName("ASCII"));
            this.connection.write(configLabel);
            logMessage("DevicePrinter: Clearing Images and Formats from E: ");
            // This line is to delete all formats and images from the E drive
            byte[] deleteImages = "^XA^IDE:*.PCX^XZ \r\n\r\n ^XA^IDE:*.FMT^XZ \r\n\r\n".getBytes(Charset.forName("ASCII"));
            this.connection.write(deleteImages);
        } catch (Exception ex) {
            // The connection is closed before rethrowing. The caller gets the original exception,
            // and the next call starts with a new connection.
            logMessage("Error in clearOldImages " + ex.getMessage());
            if (this.connection != null)
                this.connection.close();
            throw ex;
        }
    }

    /**
     * Stores the image through a printer handle for the given language, or through the handle created
     * in connect when no language is given. On failure the connection is
     * closed and the exception is rethrown.
     */
    public void storeImage(String imageName, ZebraImageI image, int width, int height, PrinterLanguage language) throws ConnectionException, ZebraIllegalArgumentException {


        try {
            this.connect();

            logMessage(String.format("Storing Image %s with width :%d and Height :%d", imageName, width, height));
            // A new handle is created for each image that names a language, and it writes over the
            // same open connection.
            ZebraPrinter target = language != null ? ZebraPrinterFactory.getInstance(language, this.connection) : this.printer;
            target.storeImage(imageName, image, width, height);
        } catch (Exception e) {

            // Failures are logged both to the tracer and, at level 1 with the exception, to the
            // file log.
            AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "Exception %s in storing Image file :%s on printer ", e.toString(), imageName);
            Services.fileOptions.logError(1, "Exception in Storing Image File on Printer " + imageName, e);
            if (this.connection != null)
                this.connection.close();
            throw e;
        }
    }
}
