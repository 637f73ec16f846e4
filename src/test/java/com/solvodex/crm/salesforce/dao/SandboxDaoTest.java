/*
 * Checks SandboxDao's named queries on a fresh H2 file per test. Each test saves sandboxes with
 * chosen statuses, and builds whose end times lie hours before now, then compares the sorted ids a
 * query returns. The last test runs SandboxTest.main against the same database. It checks that
 * main prints nothing to standard error and leaves the stored status as it was.
 */
package com.solvodex.crm.salesforce.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.solvodex.crm.salesforce.SandboxTest;
import com.solvodex.crm.salesforce.domain.Sandbox;
import com.solvodex.crm.salesforce.domain.SandboxBuild;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The sandbox lifecycle as the named queries see it, each test on a database of its own.
 */
class SandboxDaoTest {

    @TempDir Path folder;
    private ClassPathXmlApplicationContext context;
    private SandboxDao sandboxDao;

    @BeforeEach
    void start() {
        // This is set before the context is created, so a ${db.url} setting read at startup points
        // into this test's own folder.
        System.setProperty("db.url", "jdbc:h2:file:" + folder.resolve("sandboxes"));
        context = new ClassPathXmlApplicationContext("Beans.xml");
        sandboxDao = (SandboxDao) context.getBean("sandboxDaoImpl");
    }

    @AfterEach
    void stop() {
        context.close();
    }

    private Sandbox sandbox(String id, String status) {
        Sandbox sandbox = new Sandbox();
        sandbox.setId(id);
        // The name is the id too, so findByName and findByPrimaryKey take the same string.
        sandbox.setName(id);
        sandbox.setStatus(status);
        sandboxDao.save(sandbox);
        return sandbox;
    }

    private void build(Sandbox sandbox, String branchName, String status, int endedHoursAgo) {
        SandboxBuild build = new SandboxBuild();
        build.setSandbox(sandbox);
        build.setBranchName(branchName);
        build.setStatus(status);
        // Hours become milliseconds in long arithmetic: 2 hours is 7,200,000 ms before now.
        build.setDeployEndTime(new Date(System.currentTimeMillis() - endedHoursAgo * 3600_000L));
        sandboxDao.save(build);
    }

    private static List<String> ids(List<Sandbox> sandboxes) {
        // Sorting makes the checks independent of row order, so the expected lists are written in
        // sorted order.
        return sandboxes.stream().map(Sandbox::getId).sorted().collect(Collectors.toList());
    }

    @Test
    void incompleteWhileCopyingAndAvailableOnceCompleted() {
        sandbox("new", null);
        sandbox("pending", Sandbox.STATUS_PENDING);
        sandbox("processing", "Processing");
        sandbox("completed", Sandbox.STATUS_COMPLETED);
        sandbox("building", SandboxBuild.STATUS_BUILD_IN_PROGRESS);
        sandbox("success", SandboxBuild.STATUS_BUILD_SUCCESS);
        sandbox("failure", SandboxBuild.STATUS_BUILD_FAILURE);
        // The sandbox new is found only through the is null clause; building, success and failure
        // are excluded along with completed.
        assertEquals(List.of("new", "pending", "processing"), ids(sandboxDao.findInCompleteInstances()));
        assertEquals(List.of("completed"), ids(sandboxDao.findAvailableInstances()));
    }

    @Test
    void lastBuildIsTheNewest() {
        Sandbox sandbox = sandbox("sb", SandboxBuild.STATUS_BUILD_SUCCESS);
        assertNull(sandboxDao.findLastBuild(sandbox));
        build(sandbox, "first", SandboxBuild.STATUS_BUILD_FAILURE, 2);
        build(sandbox, "second", SandboxBuild.STATUS_BUILD_SUCCESS, 1);
        assertEquals("second", sandboxDao.findLastBuild(sandbox).getBranchName());
    }

    @Test
    void refreshCutoffTakesTheStatusAndTheLastBuildsEnd() {
        Sandbox old = sandbox("old", SandboxBuild.STATUS_BUILD_SUCCESS);
        build(old, "a", SandboxBuild.STATUS_BUILD_SUCCESS, 5);
        Sandbox rebuilt = sandbox("rebuilt", SandboxBuild.STATUS_BUILD_SUCCESS);
        build(rebuilt, "a", SandboxBuild.STATUS_BUILD_SUCCESS, 5);
        build(rebuilt, "b", SandboxBuild.STATUS_BUILD_SUCCESS, 1);
        Sandbox failed = sandbox("failed", SandboxBuild.STATUS_BUILD_FAILURE);
        build(failed, "a", SandboxBuild.STATUS_BUILD_FAILURE, 5);
        sandbox("unbuilt", SandboxBuild.STATUS_BUILD_SUCCESS);
        // With cutoff 3, old's only build ended 5 hours back and counts. rebuilt's newest build
        // ended 1 hour back, failed has the wrong status, and unbuilt's max is null. With cutoff
        // 6, 5 hours back is no longer before the cutoff.
        assertEquals(List.of("old"), ids(sandboxDao.findByStatusAndDeployEndDate(SandboxBuild.STATUS_BUILD_SUCCESS, 3)));
        assertEquals(List.of(), ids(sandboxDao.findByStatusAndDeployEndDate(SandboxBuild.STATUS_BUILD_SUCCESS, 6)));
    }

    @Test
    void sandboxTestSavesBackASandboxReadInAnEarlierTransaction() {
        sandbox("1234566", Sandbox.STATUS_COMPLETED);
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Standard error is captured and restored in finally, so an exception in main never leaves
        // the stream replaced.
        System.setErr(new PrintStream(errors));
        try {
            SandboxTest.main(new String[0]);
        } finally {
            System.setErr(stderr);
        }
        assertEquals("", errors.toString());
        assertEquals(Sandbox.STATUS_COMPLETED, sandboxDao.findByPrimaryKey("1234566").getStatus());
    }
}
