/*
 * Drives the app's services from a script named by the system property intents, with one request a
 * line and text after # ignored. A line starting with bind calls an AudioCacheService method
 * through its binder. A line starting with playlist sets an empty current playlist from an id and
 * a name. Any other line is sent as an intent to the service class it names. After each line the
 * host is run and the broadcasts collected since then are printed in sorted form and cleared. The
 * host and the bound service are shared across all lines.
 */
package com.norlevia.app;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Runs the app's services in their host on the requests of a file, one a line, and prints each local
 * broadcast they send: mvn -q test -Dtest=Start -Dintents=FILE. The README tells the form of a line.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Host host;
    /**
     * Bound once on the first bind line and reused for every later call.
     */
    private AudioCacheService bound;

    @Test
    public void run() throws Exception {
        host = new Host();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
                // Everything from the first # onward is dropped, so values cannot contain #.
                line = line.replaceAll("#.*", "").trim();
                if (line.isEmpty())
                    continue;
                System.out.println("> " + line);
                // Words are split on whitespace, so no value can contain a space.
                String[] words = line.split("\\s+");
                if (words[0].equals("bind")) {
                    System.out.println("= " + call(words[1], Arrays.copyOfRange(words, 2, words.length)));
                } else if (words[0].equals("playlist")) {
                    PlaylistManager.setCurrentPlaylist(
                            new Playlist.PlaylistExpander(words[1], words[2]).build());
                } else {
                    host.send(intent(words));
                }
                // Clearing after printing keeps each line's output to the broadcasts that followed
                // that line.
                host.run();
                for (Intent broadcast : host.broadcasts)
                    System.out.println(describe(broadcast));
                host.broadcasts.clear();
            }
        } finally {
            host.close();
        }
    }

    private Intent intent(String[] words) throws ClassNotFoundException {
        // A - in place of the action sends an intent with no action; the first word is a class
        // name inside com.norlevia.app.
        Intent intent = new Intent(words[1].equals("-") ? null : words[1])
                .setClassName(host.app, "com.norlevia.app." + words[0]);
        for (String pair : Arrays.copyOfRange(words, 2, words.length)) {
            // Every pair must contain =, or substring is given -1 and throws; the key ends at the
            // first =, so the value may contain more.
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            // Order matters: true and false become booleans, 5 becomes an int, 5L a long, and
            // @android:array/x or @array/x becomes the id of that platform or app array; anything
            // else stays a String.
            if (value.equals("true") || value.equals("false"))
                intent.putExtra(key, Boolean.parseBoolean(value));
            else if (value.matches("\\d+"))
                intent.putExtra(key, Integer.parseInt(value));
            else if (value.matches("\\d+L"))
                intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
            else if (value.startsWith("@android:array/"))
                intent.putExtra(key, host.app.getResources().getIdentifier(value.substring(15), "array", "android"));
            else if (value.startsWith("@array/"))
                intent.putExtra(key, host.app.getResources().getIdentifier(value.substring(7), "array", host.app.getPackageName()));
            else
                intent.putExtra(key, value);
        }
        return intent;
    }

    // A call through the binder that the service's onBind returns, as a bound client makes it
    @SuppressWarnings("unchecked")
    private Object call(String name, String[] args) throws Exception {
        if (bound == null) {
            AudioCacheService service = host.service(AudioCacheService.class);
            bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        }
        // The first declared method with the right name and argument count is used, so same-arity
        // overloads are not told apart.
        for (Method method : AudioCacheService.class.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length)
                continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Each word is converted to its parameter's type, with L removed for longs and the
                // status enum looked up by name; other types get the raw word.
                if (types[i] == int.class)
                    values[i] = Integer.parseInt(args[i]);
                else if (types[i] == long.class)
                    values[i] = Long.parseLong(args[i].replace("L", ""));
                else if (types[i] == boolean.class)
                    values[i] = Boolean.parseBoolean(args[i]);
                else if (types[i] == CacheItem.Status.class)
                    values[i] = CacheItem.Status.valueOf(args[i]);
                else
                    values[i] = args[i];
            }
            // setAccessible lets the script call non-public methods too.
            method.setAccessible(true);
            Object result = method.invoke(bound, values);
            // A CacheItem is printed by its fields rather than its toString.
            if (result instanceof CacheItem) {
                CacheItem item = (CacheItem) result;
                return "status=" + item.status + " value=" + item.value + " downloaded=" + item.downloaded + " filePath=" + item.filePath;
            }
            return result;
        }
        throw new IllegalArgumentException("AudioCacheService has no " + name + " of " + args.length + " arguments");
    }

    private static String describe(Intent broadcast) {
        StringBuilder line = new StringBuilder(broadcast.getAction());
        if (broadcast.getExtras() != null) {
            // Extra keys pass through a TreeSet, so they print in a stable, sorted order.
            for (String key : new TreeSet<>(broadcast.getExtras().keySet()))
                line.append(' ').append(key).append('=').append(broadcast.getExtras().get(key));
        }
        return line.toString();
    }
}
