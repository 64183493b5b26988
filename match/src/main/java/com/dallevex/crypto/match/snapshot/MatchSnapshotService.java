/*
 * Writes match-engine snapshots as gzipped JSON files into one directory and reads the newest one
 * back for a symbol. dump returns at once and leaves the writing to a single background thread,
 * which writes a .lock file, renames it to .gz and then prunes older files. load and
 * cleanSnapshots both go through listSnapshot, which orders names newest first. init must run
 * before any other call, because it sets snapshotDir.
 */
package com.dallevex.crypto.match.snapshot;

import com.dallevex.crypto.util.JsonUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MatchSnapshotService {

    final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${crypto.match.snapshot.dir:/var/match-engine-snapshot/data}")
    String theSnapshotDir;

    /**
     * Number of newest snapshots per symbol that cleanSnapshots keeps; the field default 10
     * matters when Spring does not inject a value.
     */
    @Value("${crypto.match.snapshot.max:10}")
    int maxSnapshots = 10;

    /**
     * Dir of snapshot files.
     */
    File snapshotDir;

    public MatchSnapshotService() {
    }

    public MatchSnapshotService(String theSnapshotDir) {
        this.theSnapshotDir = theSnapshotDir;
    }

    @PostConstruct
    public void init() {
        File dir = new File(theSnapshotDir);
        // Startup fails if the path is missing or is a plain file; the directory is not created
        // here.
        if (!dir.isDirectory()) {
            throw new RuntimeException("Snapshot dir not exist: " + theSnapshotDir);
        }
        this.snapshotDir = dir;
    }

    /**
     * Dump snapshot to disk.
     * 
     * @param snapshot
     *            Snapshot to dump.
     */
    public void dump(MatchSnapshot snapshot) {
        // Zero-padding to 20 digits lets names sort by sequence as plain strings; symbol ABC at
        // sequence 42 gives ABC-snapshot-00000000000000000042.
        String fileName = String.format("%s-snapshot-%020d", snapshot.symbol, snapshot.sequenceId);
        File lockFile = new File(snapshotDir, fileName + ".lock");
        File gzFile = new File(snapshotDir, fileName + ".gz");
        // Only a finished .gz file blocks a repeat; a leftover .lock file from a failed write is
        // simply overwritten.
        if (gzFile.exists()) {
            logger.info("ignore exist snapshot: {}", gzFile.getAbsolutePath());
            return;
        }
        // One worker thread runs dumps one at a time in submission order, so the snapshot object
        // must stay unchanged until its task has serialized it.
        dumpExecutor.execute(() -> {
            logger.info("start dump match snapshot: {}", lockFile.getAbsolutePath());
            // Writing under the .lock name keeps a partial file out of listSnapshot's .gz pattern;
            // the stream, and with it the gzip trailer, is closed before the rename.
            try (BufferedOutputStream output = new BufferedOutputStream(
                    new GZIPOutputStream(new FileOutputStream(lockFile)))) {
                JsonUtil.writeJson(output, snapshot);
            } catch (IOException e) {
                logger.error("dump match snapshot failed.", e);
                return;
            }
            // rename:
            if (!lockFile.renameTo(gzFile)) {
                logger.error("rename match snapshot failed: {}", lockFile.getAbsolutePath());
                return;
            }
            // Old files are pruned only after a successful rename, so a failed dump never deletes
            // older snapshots.
            logger.info("dump match snapshot ok: {}", gzFile.getAbsolutePath());
            // clean old snapshots:
            cleanSnapshots(snapshot.symbol);
        });
    }

    ExecutorService dumpExecutor = Executors.newSingleThreadExecutor();

    /**
     * Dumps already queued still run; its thread then ends.
     */
    @PreDestroy
    public void shutdown() {
        dumpExecutor.shutdown();
    }

    /**
     * Load snapshot from disk.
     * 
     * @param symbol
     *            The symbol to load.
     * @return MatchSnapshot instance, or null if no match snapshot exists.
     * @throws IOException
     *             If load file failed.
     */
    public MatchSnapshot load(String symbol) throws IOException {
        String[] files = listSnapshot(symbol);
        if (files.length == 0) {
            logger.warn("No match snapshot for symbol: {}", symbol);
            return null;
        }
        // Because of the newest-first sort, files[0] holds the highest sequence ID.
        String file = files[0];
        File gzFile = new File(snapshotDir, file);
        logger.info("load match snapshot from file: {}", gzFile.getAbsolutePath());
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new GZIPInputStream(new FileInputStream(gzFile)), StandardCharsets.UTF_8))) {
            return JsonUtil.readJson(reader, MatchSnapshot.class);
        }
    }

    /**
     * List all snapshots, latest first.
     * 
     * @param symbol
     *            The symbol to match.
     * @return All snapshot file names.
     */
    String[] listSnapshot(String symbol) {
        String[] files = snapshotDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The prefix picks this symbol; the pattern keeps only finished .gz names with a
                // 20-digit sequence and a symbol made of A-Z, 0-9 or underscore.
                return name.startsWith(symbol + "-snapshot-") && name.matches("^[A-Z0-9\\_]+\\-snapshot\\-[0-9]{20}\\.gz$");
            }
        });
        // Descending string order matches descending sequence order thanks to the fixed width:
        // ...0100 sorts before ...0099.
        Arrays.sort(files, (s1, s2) -> s2.compareTo(s1));
        return files;
    }

    /**
     * Clean old snapshots.
     * 
     * @param symbol
     *            The symbol to match.
     */
    public void cleanSnapshots(String symbol) {
        String[] files = listSnapshot(symbol);
        if (files.length <= maxSnapshots) {
            logger.info("no need to clean snapshot: {} files found for {}.", files.length, symbol);
            return;
        }
        // With maxSnapshots 10 and 13 files, indexes 10 to 12, the three oldest, are deleted; a
        // failed delete is logged and the loop continues.
        for (int i = maxSnapshots; i < files.length; i++) {
            File file = new File(snapshotDir, files[i]);
            if (file.delete()) {
                logger.warn("clean snapshot: deleted old file: {}", file.getAbsolutePath());
            } else {
                logger.error("clean snapshot failed: failed to delete old file: {}", file.getAbsolutePath());
            }
        }
    }
}
