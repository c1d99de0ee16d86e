/*
 * Reads and writes text either through a content Uri via the ContentResolver, or as lists of lines
 * in named files under the app's files directory, in a subdirectory named "dir". Failures come
 * back as an empty Optional or a false value rather than being thrown, except that
 * writeLinesToFile only prints them.
 */
package com.zalrelia.danielrosillo.bookmanager.tools;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.Optional;

public class FileStorage {

    private final Context context;

    public FileStorage(Context context) {
        this.context = context;
    }

    /**
     * Uses the context argument, not the field. readLine drops line terminators, so lines are
     * joined with no separator: "a\nb" comes back as "ab". Any exception, including a failed open,
     * gives an empty Optional.
     */
    public Optional<String> readUriContents(Uri path, Context context) {
        StringBuilder text = new StringBuilder();
        try (InputStream inputStream =
                     context.getContentResolver().openInputStream(path);
             BufferedReader r = new BufferedReader(new InputStreamReader(inputStream))) {

            String line;
            while ((line = r.readLine()) != null) {
                text.append(line);
            }
            return Optional.of(text.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return Optional.empty();
        }
    }

    /**
     * Mode "wt" truncates the target before writing. Only IOException becomes Optional.of(false);
     * other exceptions reach the caller.
     */
    public Optional<Boolean> writeUriContents(Uri path, Context context, String content) {
        try (OutputStream outputStream =
                     context.getContentResolver().openOutputStream(path, "wt");
             BufferedWriter r = new BufferedWriter(new OutputStreamWriter(outputStream))) {
            r.write(content);
            r.flush();
            return Optional.of(true);
        } catch (IOException e) {
            e.printStackTrace();
            return Optional.of(false);
        }
    }


    public Optional<LinkedList<String>> readLinesFromFile(String file) {

        String line;

        LinkedList<String> lines = new LinkedList<>();
        try {
            File root = new File(context.getFilesDir(), "dir");
            File target = new File(root, file);

            // A missing file gives an empty Optional instead of an error.
            if (!target.exists()) {
                return Optional.empty();
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(target))) {
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }

            return Optional.of(lines);
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return Optional.empty();
    }


    /**
     * Each line gets a trailing "\n", so readLinesFromFile returns the same list. FileWriter
     * replaces any existing contents, and an empty list leaves an empty file.
     */
    public void writeLinesToFile(LinkedList<String> textLines, String fileName) {

        try {
            File root = new File(context.getFilesDir(), "dir");

            // mkdir creates a single level, which is enough because getFilesDir already exists.
            if (!root.exists())
                root.mkdir(); //first time

            File target = new File(root, fileName);

            try (FileWriter fileWriter = new FileWriter(target)) {
                for (String l : textLines) {
                    fileWriter.append(l).append("\n");
                }
                fileWriter.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
