package app.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.engine.EngineFixture;
import app.login.ClientSession;
import com.brinetia.mobileclient.appmain.AppMain;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The language tables as ClientSession opens them from the device cache and as the host refreshes them. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private File root;

    private static void write(File file, String text) throws IOException {
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    @Before
    public void setUp() throws Exception {
        AppMain.context = RuntimeEnvironment.getApplication();
        root = AppMain.context.getFilesDir();
        // the same services SplashScreen sets; the tables below replace the fixture's cached one
        EngineFixture.session();
        write(new File(root, "LangMain.txt"), "DT:20240101\nAppType_App~Application\nLoadingItem~Loading {0}\nbroken line\n");
        write(new File(root, "LangUser.txt"), "7\n2\n00001\nFirst text\n00002\nSecond text\n");
        AppMain.appRepository = new ClientSession();
    }

    @Test
    public void cachedTablesAnswerBySection() {
        assertEquals("Application", Messages.get(0, "AppType_App"));
        assertEquals("Loading {0}", Messages.getMessage("LoadingItem"));
        assertEquals("First text", Messages.getMessage(2, "00001"));
        assertNull(Messages.lookup(2, "AppType_App"));
        // a missing key: null with a section, "" without, the given default otherwise
        assertNull(Messages.get(0, "NoSuchKey"));
        assertEquals("", Messages.get("NoSuchKey"));
        assertEquals("Fallback", Messages.getTextOrDefault("NoSuchKey", "Fallback"));
        assertTrue(Messages.hasString(0, "LoadingItem"));
        assertFalse(Messages.contains(2, "00003"));
        assertEquals("20240101", Messages.messageSource.getContent());
        assertEquals("7", Messages.defaultSource.getContent());
    }

    @Test
    public void hostReplyReplacesTheCache() {
        Messages.messageSource.save("DT:20250101\nAppType_App~App\n");
        assertEquals("App", Messages.get(0, "AppType_App"));
        // read again from the device, the table is the one the host sent
        Messages.loadLanguage("EN", AppMain.appRepository);
        assertEquals("App", Messages.get(0, "AppType_App"));
        assertNull(Messages.get(0, "LoadingItem"));
        assertEquals("20250101", Messages.messageSource.getContent());

        Messages.clearMessages();
        assertFalse(new File(root, "LangUser.txt").exists());
        assertNull(Messages.get(2, "00001"));
    }
}
