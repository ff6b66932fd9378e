package lagu.wajib.nasional.wajib.lagu;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;

import java.util.List;
import java.util.TreeSet;

/**
 * The run, which the plain test command leaves out:
 * mvn -q test -Dtest=AudioCacheRun -Dintents="DOWNLOAD FROM_URI=http://…; SAVE_CACHE"
 * Sends AudioCacheService each intent in turn and prints each broadcast that the services send,
 * with its extras, then the item of the intent's FROM_URI as the bound service gives it. It ends
 * by destroying the service.
 */
public class AudioCacheRun extends ServiceHost {
    private int shown;

    @Test
    public void run() {
        for (String command : System.getProperty("intents", "").split(";")) {
            if (command.isBlank()) {
                continue;
            }
            System.out.println("> " + command.trim());
            Intent intent = send(command);
            settle();
            printBroadcasts();
            String fromUri = intent.getStringExtra(PACKAGE + ".extra.FROM_URI");
            if (fromUri != null) {
                System.out.println("  item " + fromUri + ": " + service.getItem(fromUri));
            }
        }
        System.out.println("> destroy");
        controller.destroy();
        settle();
        printBroadcasts();
    }

    private void printBroadcasts() {
        List<Intent> sent = broadcasts();
        for (; shown < sent.size(); shown++) {
            Intent intent = sent.get(shown);
            StringBuilder line = new StringBuilder("  ").append(intent.getAction().substring(PACKAGE.length() + 1));
            Bundle extras = intent.getExtras();
            for (String key : new TreeSet<>(extras.keySet())) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
    }
}
