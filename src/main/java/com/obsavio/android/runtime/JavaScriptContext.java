/*
 * Holds one Rhino JavaScript engine and one shared top-level scope for the whole app, reached
 * through the singleton. loadFunctions reads the functions file and runs each script tag in it, in
 * document order, into that shared scope: a tag with src goes through loadScript and a tag without
 * one has its body run through evaluateScript. It then processes the given root node.
 * evaluateExpression later runs single expressions in a child of the shared scope, so they see the
 * loaded functions, and returns the result as a string.
 */
package com.obsavio.android.runtime;

import app.cache.list.StorageLocation;
import app.scanner.FileStorage;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.WireFragment;
import com.obsavio.android.container.RootView;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.core.WireParseException;
import com.obsavio.android.util.Logger2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Wraps the Rhino JavaScript VM and manages JavaScript files before performing local actions.
 */
public class JavaScriptContext {

    /**
     * Built when the class is first used, so the engine is entered on whichever thread first
     * touches this class.
     */
    private static final JavaScriptContext instance = new JavaScriptContext();

    public static JavaScriptContext getInstance() {
        return instance;
    }

    private final Context jsContext;
    private final Scriptable scope;

    private static String functionsFile = "functions.html";

    /**
     * Enters a Rhino context on the calling thread and keeps it for the object's life;
     * optimization level -1 makes Rhino interpret scripts instead of compiling them. The standard
     * objects form the shared scope that later scripts write into.
     */
    public JavaScriptContext() {
        jsContext = Context.enter();
        jsContext.setLanguageVersion(Context.VERSION_1_8);
        jsContext.setOptimizationLevel(-1);
        scope = jsContext.initStandardObjects();
    }

    public static void setFunctionsFile(String filename) {
        functionsFile = filename;
    }

    /**
     * Resolves the path under the repository location and runs the file in the shared scope, with
     * the relative path as the source name in error reports. Read failures, including a missing
     * file, and ECMA errors are rethrown as WireParseException, and the stream is closed either
     * way.
     */
    void loadScript(String relativePath) throws WireParseException {
        FileInputStream is = null;

        try {
            // Load up the full (local path) to the requested script file.
            final String fullPath = FileStorage.getFullPath(AppMain.appRepository, relativePath, StorageLocation.REPOSITORY);
            is = new FileInputStream(fullPath);
            final InputStreamReader isr = new InputStreamReader(is);

            // Execute the requested Javascript file.
            jsContext.evaluateReader(scope, isr, relativePath, 1, null);
        } catch (IOException e) { // This applies to the FileNotFound as well as we're catching the parent exception.
            String errorMsg = String.format("Error reading javascript file %s: %s.", relativePath, e.getMessage());
            throw new WireParseException(errorMsg, e);
        } catch (EcmaError e) {
            String errorMsg = String.format("Error parsing javascript file %s (%d:%d): %s.", relativePath, e.lineNumber(), e.columnNumber(), e.getErrorMessage());
            throw new WireParseException(errorMsg, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static String getFunctionsFile() { return functionsFile; }

    /**
     * Enters and exits a context for the current thread on each call. The child scope takes the
     * shared scope as prototype, so names defined earlier resolve while variables the expression
     * declares stay on the child. Errors are logged and an empty string is returned.
     */
    public String evaluateExpression(String expr) throws WireParseException {
        String rval = "";

        Context cx = Context.enter();
        Scriptable instanceScope = jsContext.newObject(scope);
        instanceScope.setPrototype(scope);

        try {
            cx.setOptimizationLevel(-1);
            Object result = cx.evaluateString(instanceScope, expr, "<cmd>", 1, null);

            if (result instanceof Double) {
                Double rval_D = (Double) result;

                // A whole double is printed without its fraction: 3.0 becomes "3", while 2.5 stays
                // "2.5".
                if ((rval_D % 1) == 0) {
                    rval = "" + rval_D.longValue(); // This is a "whole" number.
                } else {
                    rval = result.toString();
                }
            } else {
                rval = result.toString();
            }
        } catch (EvaluatorException e) {
            Logger2.warn("JavaScriptContext", "Error evaluating Javascript expression: %s.\nExpression: %s", e.getMessage(), expr);
            Logger2.warn("JavaScriptContext", e.getScriptStackTrace());
        } catch (EcmaError e) {
            Logger2.warn("JavaScriptContext", "Error evaluating Javascript expression: %s.\nExpression: %s", e.getErrorMessage(), expr);
            Logger2.warn("JavaScriptContext", e.getScriptStackTrace());
        } catch (Exception e) {
            Logger2.warn("JavaScriptContext", e, "Error evaluating Javascript expression: %s.\nExpression: %s", e.getMessage(), expr);
        } finally {
            Context.exit();
        }

        return rval;
    }

    /**
     * Runs in the shared scope, so its definitions remain for later scripts and expressions; any
     * exception is wrapped in a WireParseException.
     */
    void evaluateScript(String code) throws WireParseException {
        StringReader reader = new StringReader(code);

        try {
            jsContext.evaluateReader(scope, reader, "string", 1, null);
        } catch (Exception e) {
            String errorMsg = String.format("JavaScript error: %s.", e.getMessage());
            throw new WireParseException(errorMsg, e);
        }
    }

    public void loadFunctions(WireNode root, RootView container) {
        String path = FileStorage.getFullPath(AppMain.appRepository, functionsFile, StorageLocation.REPOSITORY);
        // Collapses doubled separators, e.g. repo//functions.html becomes repo/functions.html.
        path = path.replace("//", "/");


        Services.fileOptions.logError(3, "Trying to load Functions File -----" + path, null);
        InputStream inStream = null;
        StringBuilder builder = new StringBuilder();

        if (path != null) {
            try {
                // Flag the existence of the file.
                File tempFile = new File(path);
                if (tempFile.exists()) {
                    inStream = new FileInputStream(path);
                }
            } catch (IOException e) {
                Services.fileOptions.logError(1, "Couldn't open functions file at path " + ".  This is a programmer issue.", e);
            }
        } else {
            try {
                inStream = ApplicationContext.getAppContext().getResources().getAssets().open(functionsFile);
            } catch (IOException e) {
                Logger2.error("JavaScriptContext", e, "Couldn't find functions.html.");
            }
        }

        // A missing file leaves the stream null; this is only logged, no scripts run, and the root
        // node is still processed.
        if (inStream == null) {
            Services.fileOptions.logError(1, "functions file stream is null", null);
        } else {

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inStream));
            String line;

            try {
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        String input = builder.toString();

        // Group 2 is the optional src value and group 3 the tag body: <script src="a.js"></script>
        // loads a.js, while <script>f()</script> evaluates f().
        String pattern = "<script.*?(src=\\\"([^\\\"]*?)\\\".*?)??>(.*?)</script>";
        Pattern r = Pattern.compile(pattern, Pattern.DOTALL);

        // Now create matcher object.
        Matcher m = r.matcher(input);

        while (m.find()) {
            String src = m.group(2);
            String content = m.group(3);

            // A failing tag is logged and shown as a wire error, and the loop goes on to the next
            // tag.
            try {
                if (src!=null && src.trim()!=null) {
                    loadScript(src);
                } else if (content != null && content.trim() != null) {
                    evaluateScript(content);
                }
            } catch (WireParseException e) {
                Logger2.error("JavaScriptContext", e, "Error parsing functions.html file: %s", e.getMessage());
                ((WireFragment) WireFragment.getInstance()).showWireError(e);
            }

            // The next search runs on the text after the first character of this match, so this
            // tag's '<' is gone and it can't match again.
            input = input.substring(m.start(0)+1);
            m = r.matcher(input);
        }

        // Runs after all tags, so the functions they define already exist in the shared scope when
        // the root node is processed; a parse error here is only logged.
        try {
            container.processNode(root);
        } catch (WireParseException e) {
            Logger2.error("JavaScriptContext", e.getMessage());
        }
    }
}
