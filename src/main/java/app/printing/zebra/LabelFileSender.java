/*
 * Builds a ZPL print file from a stored template and hands it to another app through an Android
 * send intent. sendViaIntent calls buildZplFile, which reads the template named by the caller,
 * fills it, repeats it qty times and writes the result to the fixed file at filePath. The intent
 * then shares that file through a FileProvider URI. buildZplFile takes one of two paths. When its
 * serverHost argument equals the static serverHost, fillLabelTemplate lays out product rows and
 * shifts the elements below them; otherwise the map is applied as plain text replacements.
 * Failures are reported through clientState and the session tracer rather than thrown.
 */
package app.printing.zebra;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.cache.list.SessionTracer;
import app.cache.list.StorageLocation;
import app.login.ErrorCode;
import app.scanner.FileStorage;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public class LabelFileSender {

    private String fileName = "PrintingData.zpl";
    /**
     * The output path is fixed, so each build overwrites the previous file. It is computed when
     * the object is constructed, so AppMain.appRepository must already be set by then.
     */
    private String filePath = FileStorage.joinPath(FileStorage.getLocationDir(StorageLocation.REPOSITORY, AppMain.appRepository), fileName);

    /**
     * Compared with the serverHost argument of buildZplFile to choose the row-layout path.
     * Parameters of the same name shadow it, so the class name qualifies it there.
     */
    private static String serverHost = "printserver.example";

    /**
     * Logged when a product row does not have exactly three fields, just before fillLabelTemplate
     * gives up on the label.
     */
    private static String missingFieldsMessage = "Product Code, Description and Quatity " +
            "must be defined or you have define extra field." +
            "Check the Product Info Field";

    /**
     * Holds the raw template text read by the last buildZplFile call. It is reset at the start of
     * each call, and on the plain-replacement path it is overwritten with the filled text.
     */
    private String zplContent = "";
    private Context context;

    public LabelFileSender(Context context) {
        this.context = context;
    }

    /**
     * Returns 0 once the send activity is started and 2 when the template name is blank.
     * buildZplFile reports its own failures instead of throwing, so a read or write error still
     * leads to sharing whatever file is at filePath, and the method still returns 0.
     */
    public int sendViaIntent(String zplPrintString, Map<String, String> placeHolders, int qty, String serverHost) {

        if (!StringUtils.isEmpty(zplPrintString.trim())) {
            this.buildZplFile(zplPrintString, placeHolders, qty, serverHost);

            File fileLocation = new File(filePath);

            // FileProvider turns the private file into a content URI that the receiving activity
            // can read. The authority string must match a provider declared by the app, or this
            // call throws IllegalArgumentException.
            Uri path = FileProvider.getUriForFile(this.context, "com.brinetia.mobileclient.fileprovider", fileLocation);

            Intent fileIntent = new Intent(Intent.ACTION_SEND);

            // The intent is explicit, naming the receiving package and activity, so startActivity
            // throws ActivityNotFoundException when that app is not installed.
            fileIntent.setClassName("com.mobiprintpro.retail.android", "com.mobiprintpro.retail.android.ActivitySend");
            fileIntent.putExtra(Intent.EXTRA_STREAM, path);
            // The same URI is also sent as a plain string extra alongside EXTRA_STREAM.
            fileIntent.putExtra("fileUri", path.toString());
            fileIntent.setType("application/octet-stream");
            fileIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            this.context.startActivity(fileIntent);
            return 0;
        } else {

            AppMain.appRepository.clientState.setError(ErrorCode.PrintingError, "MobiPrintIssue: Zpl String is Empty or null");
            AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations, "MobiPrintIssue: Zpl String is Empty or null");
            return 2;
        }
    }

    /**
     * The template argument is a file name resolved against the app's base directory, not ZPL
     * text.
     */
    public void buildZplFile(String zplPrintString, Map<String, String> placeHolders, int qty, String serverHost) {

        String stockZplFile = FileStorage.joinPath(FileStorage.getBaseDir(AppMain.appRepository), zplPrintString);

        File file = new File(stockZplFile);
        BufferedReader reader = null;
        FileWriter fileWriter = null;

        try {
            this.zplContent = "";
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();

            // Each line is re-terminated with the platform line separator, so the text ends with
            // one even if the source file did not.
            while (line != null) {
                this.zplContent = this.zplContent + line + System.lineSeparator();
                line = reader.readLine();
            }

            if (serverHost.equals(LabelFileSender.serverHost)) {

                // If fillLabelTemplate rejects a product row it returns an empty string. Nothing
                // is written in that case, and the previous contents of filePath stay in place.
                String zpl = fillLabelTemplate(this.zplContent, placeHolders, qty);
                if (!StringUtils.isEmpty(zpl)) {

                    File writeFile = new File(this.filePath);

                    writeFile.createNewFile();

                    // createNewFile only makes sure the file exists. FileWriter then truncates it,
                    // so the file holds just this build.
                    fileWriter = new FileWriter(writeFile);

                    fileWriter.write(zpl);
                }
            } else {
                // Every map entry, including $ProductInfo$, is replaced here as literal text. This
                // path does no row layout and does not remove leftover placeholders.
                this.zplContent = this.replacePlaceholders(placeHolders, this.zplContent);
                String zpl = repeatString(this.zplContent, qty);
                File writeFile = new File(this.filePath);

                writeFile.createNewFile();

                fileWriter = new FileWriter(writeFile);

                fileWriter.write(zpl);
            }

        } catch (Exception e) {
            // Any failure ends here, including a missing template file. The exception message
            // becomes the printing error and the method returns normally.
            AppMain.appRepository.clientState.setError(ErrorCode.PrintingError, e.getMessage());
            AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations, e.getMessage());
            Services.logger.logMessage(e.getMessage());
        } finally {
            try {
                // The nested try closes the writer first and still closes the reader if closing
                // the writer throws. An IOException from either close is reported the same way as
                // above.
                try {
                    if (fileWriter != null)
                        fileWriter.close();
                } finally {
                    if (reader != null)
                        reader.close();
                }
            } catch (IOException e) {

                AppMain.appRepository.clientState.setError(ErrorCode.PrintingError, "MobiPrint Read and Write File Error :" + e.getMessage());
                AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations, "MobiPrint Read and Write File Error :" + e.getMessage());
                Services.logger.logMessage(e.getMessage());
            }

        }

    }

    /**
     * zplTemplate holds the template text. $ProductInfo$ rows are split by "~" and
     * their fields by ";". Each row is placed 130 dots below the previous one, and every element
     * under the product block moves down 130 for each row after the first. Example: 3 rows are
     * placed at Y 1370, 1500 and 1630. CustomerSignature moves from 1960 to 2220, and LabelLength
     * becomes 2270.
     */
    private String fillLabelTemplate(String zplTemplate, Map<String, String> placeHolders, int qty) {

        // Collects the ZPL field commands for all product rows; it stays empty when there are
        // none.
        String productCodeLabels = "";

        // These are the starting Y positions in dots for a label with one product row. Each one
        // shifts by 130 for every extra row.
        int estericsY = 1480;
        int forDeclarationY = 1530;
        int TermsConditions = 1705;
        int FdVat = 1730;
        int CompanyNo = 1755;
        int initialProductCodeYCorFD = 1370;
        int initialProductCodeFB = 1370;
        // The third column of a row starts 30 dots lower than the first two: 1400 against 1370.
        int initialProductCodeYCorFB3 = 1400;
        int QrBarcode = 1760;
        int CeImage = 1850;
        int DeliveryDate = 1870;
        int DeliveryTime = 1900;
        int CustomerName = 1930;
        int CustomerSignature = 1960;

        // With an empty or blank value the row array stays empty. No rows are drawn and every
        // position keeps its start value.
        String productInfo = placeHolders.get("$ProductInfo$");
        String[] productInfoRows = new String[0];

        // Check If produce Info Field is not empty
        if (!StringUtils.isEmpty(productInfo.trim()))
            productInfoRows = productInfo.split("~");


        for (int y = 0; y < productInfoRows.length; y++) {

            String rowData = productInfoRows[y];

            // split drops trailing empty strings, so a row such as "A1;Widget;" yields two parts
            // and is rejected like any other row without exactly three fields.
            String[] rowSplitsData = rowData.split(";");

            if (rowSplitsData.length == 3) {
                // Worked example: the row "A1; Widget ;5" gives "A1", "Widget" and "5". As the
                // first row these are placed at ^FO50,1370, at ^FO220,1370 inside a 400-dot,
                // 5-line field block, and at ^FO700,1400.
                productCodeLabels += "^FO50," + initialProductCodeYCorFD + "^FD" + rowSplitsData[0].trim() + "^FS" +
                        "^FO220," + initialProductCodeFB + "^FB 400,5,^FD" + rowSplitsData[1].trim() + "^FS" +
                        "^FO700," + initialProductCodeYCorFB3 + "^FD" + rowSplitsData[2].trim() + "^FS";

                initialProductCodeYCorFD += 130;
                initialProductCodeFB += 130;
                initialProductCodeYCorFB3 += 130;
            } else {
                Services.logger.logMessage(missingFieldsMessage);
                // One bad row discards the whole label, including rows already built.
                return "";
            }

            // The first row fits the default layout, so the lower elements move only from the
            // second row onward.
            if (y >= 1) {
                estericsY += 130;
                forDeclarationY += 130;
                TermsConditions += 130;
                FdVat += 130;
                CompanyNo += 130;
                QrBarcode += 130;
                CeImage += 130;
                DeliveryDate += 130;
                DeliveryTime += 130;
                CustomerName += 130;
                CustomerSignature += 130;
            }
        }

        // Fill place holds with Data

        for (Map.Entry<String, String> pairData : placeHolders.entrySet()) {
            // $ProductInfo$ is skipped so its raw "~" and ";" text is not pasted into the
            // template; its marker is replaced by the built rows below. Map values are substituted
            // before the layout tokens, so a value that itself contains one of those tokens is
            // rewritten too.
            if (!pairData.getKey().equals("$ProductInfo$")) {
                zplTemplate = zplTemplate.replace(pairData.getKey(), pairData.getValue());
            }
        }

        // Only this exact field command is replaced. A template that writes the product marker any
        // other way keeps its own field, and removeUnusedPlaceholders then strips the bare marker.
        zplTemplate = zplTemplate.replace("^FO50,1370^FD$ProductInfo$^FS", productCodeLabels);

        zplTemplate = zplTemplate.replace("$Esterics$", Integer.toString(estericsY));
        zplTemplate = zplTemplate.replace("$ForDeclaration$", Integer.toString(forDeclarationY));
        zplTemplate = zplTemplate.replace("$TermsConditions$", Integer.toString(TermsConditions));
        zplTemplate = zplTemplate.replace("$FdVat$", Integer.toString(FdVat));
        zplTemplate = zplTemplate.replace("$CompanyNo$", Integer.toString(CompanyNo));

        zplTemplate = zplTemplate.replace("$QrBarcode$", Integer.toString(QrBarcode));
        zplTemplate = zplTemplate.replace("$CeImage$", Integer.toString(CeImage));
        zplTemplate = zplTemplate.replace("$DeliveryDateY$", Integer.toString(DeliveryDate));
        zplTemplate = zplTemplate.replace("$DeliveryTimeY$", Integer.toString(DeliveryTime));
        zplTemplate = zplTemplate.replace("$CustomerNameY$", Integer.toString(CustomerName));
        zplTemplate = zplTemplate.replace("$CustomerSignatureY$", Integer.toString(CustomerSignature));
        // With a single row the label length is 1960 + 50 = 2010.
        zplTemplate = zplTemplate.replace("$LabelLength$", Integer.toString(CustomerSignature + 50));


        // Runs after the map substitution, so tokens the map did not supply print as blanks rather
        // than as literal text.
        zplTemplate = removeUnusedPlaceholders(zplTemplate);

        return repeatString(zplTemplate, qty);
    }

    /**
     * Removes a fixed list of known tokens; any other token left in the template stays in the
     * output.
     */
    private String removeUnusedPlaceholders(String zplText) {

        String despatchNumber = "$DespatchNumber$";
        String loadNumber = "$LoadNumber$";
        String despatchingFactory = "$DespatchingFactory$";
        String contact = "$Contact$";
        String callOffNumber = "$CallOffNumber$";
        String ourReferenceNumber = "$OurReferenceNumber$";
        String deliveryCollected = "$DeliveryCollected$";
        String hauiler = "$Hauiler$";
        String vehicleRegistration = "$VehicleRegistration$";
        String deliverTo = "$DeliverTo$";
        String deliveryInstructions = "$DeliveryInstructions$";
        String customerName = "$CustomerName$";
        String poNumber = "$PoNumber$";
        String productInfo = "$ProductInfo$";
        String barCode = "$BarCode$";
        String deliveryDate = "$DeliveryDate$";
        String deliveryTime = "$DeliveryTime$";
        String customerSignature = "$CustomerSignature$";

        zplText = zplText.replace(despatchNumber, "");
        zplText = zplText.replace(loadNumber, "");
        zplText = zplText.replace(despatchingFactory, "");
        zplText = zplText.replace(contact, "");
        zplText = zplText.replace(callOffNumber, "");
        zplText = zplText.replace(ourReferenceNumber, "");
        zplText = zplText.replace(deliveryCollected, "");
        zplText = zplText.replace(hauiler, "");
        zplText = zplText.replace(vehicleRegistration, "");
        zplText = zplText.replace(deliverTo, "");
        zplText = zplText.replace(deliveryInstructions, "");
        zplText = zplText.replace(customerName, "");
        zplText = zplText.replace(poNumber, "");
        zplText = zplText.replace(productInfo, "");
        zplText = zplText.replace(barCode, "");
        zplText = zplText.replace(deliveryDate, "");
        zplText = zplText.replace(deliveryTime, "");
        zplText = zplText.replace(customerSignature, "");

        return zplText;
    }

    /**
     * Keys are replaced in the map's iteration order. If one value contains another key, whether
     * that key is replaced again depends on which entry comes first.
     */
    private String replacePlaceholders(Map<String, String> placeHolders, String text) {
        for (Map.Entry<String, String> element : placeHolders.entrySet()) {
            text = text.replace(element.getKey(), element.getValue());
        }

        return text;
    }

    /**
     * A qty of 1 or less, including 0 and negatives, still yields one copy. A qty of 3 yields the
     * text three times, back to back.
     */
    private String repeatString(String text, int qty) {

        String result = text;
        for (int i = 1; i < qty; i++) {
            result = result.concat(text);
        }

        return result;
    }

}
