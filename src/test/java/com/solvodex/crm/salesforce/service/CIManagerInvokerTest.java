/*
 * The SalesforceOrgStandIn server lives for the whole class, so sandboxes made by earlier tests
 * stay on it; only the database and workspace are new per test. The login URL is set as a system
 * property before any context is created. Each test logs in once in start and reuses that token
 * for its direct SandboxManager calls, while the operations under test run through
 * CIManagerInvoker.main.
 */
package com.solvodex.crm.salesforce.service;

import static org.junit.jupiter.api.Assertions.*;

import com.solvodex.crm.salesforce.dao.SandboxDao;
import com.solvodex.crm.salesforce.domain.Sandbox;
import com.solvodex.crm.salesforce.domain.SandboxBuild;
import com.solvodex.crm.salesforce.exception.RestApiException;
import com.solvodex.crm.salesforce.sobjects.UserLoginResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import standin.SalesforceOrgStandIn;

/**
 * Runs each operation through CIManagerInvoker.main against the org stand-in, with the database in
 * a temporary folder, and reads the result file and the rows.
 */
class CIManagerInvokerTest {

    /**
     * Each copy on the org reports Processing for 3 seconds after it starts, then Completed, and
     * statusIsTheOrgsNewestCopy times its checks on this.
     */
    private static final long COPY_MILLIS = 3000;
    private static SalesforceOrgStandIn org;
    @TempDir Path workspace;
    private ClassPathXmlApplicationContext context;
    private SandboxDao sandboxDao;
    private CIManagerInterface ciManager;
    private SandboxManager sandboxManager;
    private UserLoginResult login;

    @BeforeAll
    static void startOrg() throws Exception {
        // Port 0 lets the system pick a free port, and getBaseUrl reports the one actually bound.
        org = new SalesforceOrgStandIn(0, "ci@example.com", "ci-password", "ci-client", "ci-secret", COPY_MILLIS);
        System.setProperty("salesforce.login.url", org.getBaseUrl());
    }

    @AfterAll
    static void stopOrg() {
        org.stop();
    }

    /** Each test has a database of its own. */
    @BeforeEach
    void start() {
        // Both settings point into this test's TempDir, so rows and result files never carry over
        // between tests.
        System.setProperty("db.url", "jdbc:h2:file:" + workspace.resolve("sandboxes"));
        System.setProperty("workspace", workspace.toString());
        context = new ClassPathXmlApplicationContext("Beans.xml");
        sandboxDao = (SandboxDao) context.getBean("sandboxDaoImpl");
        ciManager = (CIManagerInterface) context.getBean("ciManager");
        sandboxManager = (SandboxManager) context.getBean("sandboxManager");
        LoginManager loginManager = (LoginManager) context.getBean("loginManager");
        // Logs in with isSandbox false, so it uses salesforce.login.url, which startOrg pointed at
        // the server.
        login = loginManager.login(loginManager.getUserLoginInfo(), false);
    }

    @AfterEach
    void stop() {
        context.close();
    }

    /** Runs the operation and returns its result file, or null when none was written. */
    private String run(String... args) throws Exception {
        // The file is named after the operation, so SBCREATE writes sandbox_SBCREATE.txt. Deleting
        // it first means any file found afterwards came from this run.
        Path result = workspace.resolve("sandbox_" + args[0] + ".txt");
        Files.deleteIfExists(result);
        CIManagerInvoker.main(args);
        return Files.exists(result) ? Files.readString(result) : null;
    }

    /** A sandbox made on the org and stored as CIManager.create's org branch does. */
    private Sandbox orgSandbox(String name, String status) {
        Sandbox sandbox = new Sandbox();
        sandbox.setName(name);
        sandbox.setLicenseType("DEVELOPER");
        sandbox.setAutoActivate(true);
        // Create answers only the id, so the record is read back from the org for the fields it
        // stored. It is then given a local status and saved.
        Sandbox fromOrg = sandboxManager.getSandbox(sandboxManager.create(login, sandbox).getId(), login);
        fromOrg.setStatus(status);
        ciManager.save(fromOrg);
        return fromOrg;
    }

    private void build(Sandbox sandbox, String status, int hoursAgo) {
        SandboxBuild build = new SandboxBuild();
        build.setSandbox(sandbox);
        build.setStatus(status);
        // Only status and end time are set, and the refresh cutoff compares the end time.
        build.setDeployEndTime(new Date(System.currentTimeMillis() - hoursAgo * 3600_000L));
        sandboxDao.save(build);
    }

    @Test
    void createStoresADeveloperSandboxAndReturnsItsId() throws Exception {
        String id = run("SBCREATE", "Create1");
        Sandbox sandbox = sandboxDao.findByPrimaryKey(id);
        assertEquals("Create1", sandbox.getName());
        assertEquals("DEVELOPER", sandbox.getLicenseType());
        assertTrue(sandbox.getAutoActivate());
        assertTrue(sandbox.getDescription().startsWith("Create1 created"));
        // A third argument replaces the DEVELOPER license type that a two-argument create gives.
        assertEquals("FULL", sandboxDao.findByPrimaryKey(run("SBCREATE", "Create2", "FULL")).getLicenseType());
    }

    @Test
    void buildTakesAnAvailableSandboxAndItsStatusIsRecorded() throws Exception {
        Sandbox sandbox = orgSandbox("Build1", Sandbox.STATUS_COMPLETED);
        // The answer carries the name in lower case, so Build1 gives sandbox_name=build1.
        assertEquals("sandbox_name=build1", run("SBBUILD", "feature/x"));
        SandboxBuild build = sandboxDao.findLastBuild(sandbox);
        assertEquals(SandboxBuild.STATUS_BUILD_IN_PROGRESS, build.getStatus());
        assertEquals("feature/x", build.getBranchName());
        assertNotNull(build.getDeployStartTime());
        assertEquals(SandboxBuild.STATUS_BUILD_IN_PROGRESS, sandboxDao.findByName("Build1").getStatus());
        // Build1, the only row, is now IN_PROGRESS rather than Completed, and the expected answer
        // has an empty name.
        assertEquals("sandbox_name=", run("SBBUILD", "feature/y"));

        // SBBUILDSTATUS is expected to set the CI status on both the sandbox and its last build,
        // and to stamp the build's end time.
        run("SBBUILDSTATUS", "Build1", "SUCCESS");
        assertEquals("SUCCESS", sandboxDao.findByName("Build1").getStatus());
        build = sandboxDao.findLastBuild(sandbox);
        assertEquals("SUCCESS", build.getStatus());
        assertNotNull(build.getDeployEndTime());
    }

    @Test
    void updateClientInfoIsStoredOnTheSandbox() throws Exception {
        run("SBCREATE", "Client1");
        run("SBUPDATECLIENTINFO", "Client1", "id-1", "secret-1");
        Sandbox sandbox = sandboxDao.findByName("Client1");
        assertEquals("id-1", sandbox.getClientId());
        assertEquals("secret-1", sandbox.getClientSecret());
    }

    @Test
    void statusIsTheOrgsNewestCopy() throws Exception {
        long created = System.currentTimeMillis();
        orgSandbox("Status1", null);
        assertEquals("Processing", run("SBSTATUS", "Status1"));
        // Waits until 3.2 seconds after created, which was taken before the copy began. The copy
        // has therefore ended if it started within 200 ms of created.
        Thread.sleep(Math.max(0, created + COPY_MILLIS + 200 - System.currentTimeMillis()));
        assertEquals("Completed", run("SBSTATUS", "Status1"));
        // A name with no row makes main throw before any result file is written.
        assertThrows(Exception.class, () -> run("SBSTATUS", "NoSuchSandbox"));
        assertFalse(Files.exists(workspace.resolve("sandbox_SBSTATUS.txt")));
    }

    @Test
    void refreshByNameStartsANewCopy() throws Exception {
        Sandbox sandbox = orgSandbox("Refresh1", Sandbox.STATUS_COMPLETED);
        // getStatus gives the newest copy, so a refresh that starts a copy changes the id it
        // returns.
        String firstCopy = sandboxManager.getStatus(login, sandbox.getId()).getId();
        run("SBREFRESHBYNAME", "Refresh1");
        assertEquals(Sandbox.STATUS_PENDING, sandboxDao.findByName("Refresh1").getStatus());
        assertNotEquals(firstCopy, sandboxManager.getStatus(login, sandbox.getId()).getId());
    }

    @Test
    void deleteRemovesTheSandboxOnTheOrgAndItsRow() throws Exception {
        Sandbox sandbox = orgSandbox("Delete1", SandboxBuild.STATUS_BUILD_SUCCESS);
        build(sandbox, SandboxBuild.STATUS_BUILD_SUCCESS, 1);
        // The row goes even though a build refers to it, through the foreign key cascade. The org
        // then refuses to read the SandboxInfo.
        assertEquals("true", run("DELETE", "Delete1"));
        assertNull(sandboxDao.findByPrimaryKey(sandbox.getId()));
        assertThrows(RestApiException.class, () -> sandboxManager.getSandbox(sandbox.getId(), login));

        // Unknown to the org, which refuses to delete it.
        String localId = run("SBCREATE", "Delete2");
        // The org's refusal comes back as false, and the row is kept.
        assertEquals("false", run("DELETE", "Delete2"));
        assertNotNull(sandboxDao.findByPrimaryKey(localId));
    }

    @Test
    void updateStatusTakesTheOrgsStatusAndGoesOnPastAnUnknownSandbox() throws Exception {
        String localId = run("SBCREATE", "Unknown1");
        Sandbox sandbox = orgSandbox("Update1", null);
        run("SBUPDATESTATUS");
        // Either status passes, because the copy may or may not have reached 3 seconds by now.
        assertTrue(List.of("Processing", "Completed").contains(sandboxDao.findByPrimaryKey(sandbox.getId()).getStatus()));
        // Update1 still gets the org's status, so the org's refusal for Unknown1 does not end the
        // run.
        assertNull(sandboxDao.findByPrimaryKey(localId).getStatus());
    }

    @Test
    void refreshTakesTheBuildsThatEndedBeforeTheCutoff() throws Exception {
        Sandbox oldSuccess = orgSandbox("Old1", SandboxBuild.STATUS_BUILD_SUCCESS);
        build(oldSuccess, SandboxBuild.STATUS_BUILD_SUCCESS, 5);
        Sandbox newSuccess = orgSandbox("New1", SandboxBuild.STATUS_BUILD_SUCCESS);
        build(newSuccess, SandboxBuild.STATUS_BUILD_SUCCESS, 1);
        Sandbox oldFailure = orgSandbox("Old2", SandboxBuild.STATUS_BUILD_FAILURE);
        build(oldFailure, SandboxBuild.STATUS_BUILD_FAILURE, 5);
        // Old1 and Old2 ended 5 hours back, before a cutoff of 3, and become Pending whether their
        // build succeeded or failed. New1 ended 1 hour back and keeps SUCCESS.
        run("SBREFRESH", "3", "3");
        assertEquals(Sandbox.STATUS_PENDING, sandboxDao.findByName("Old1").getStatus());
        assertEquals(SandboxBuild.STATUS_BUILD_SUCCESS, sandboxDao.findByName("New1").getStatus());
        assertEquals(Sandbox.STATUS_PENDING, sandboxDao.findByName("Old2").getStatus());
    }

    @Test
    void aRefusedLoginFailsTheRunWithoutResult() throws Exception {
        // start has already logged in with the right password; the wrong one is set afterwards and
        // cleared in finally, so later tests log in normally.
        System.setProperty("salesforce.password", "wrong");
        try {
            assertThrows(RestApiException.class, () -> run("SBCREATE", "Refused1"));
            assertFalse(Files.exists(workspace.resolve("sandbox_SBCREATE.txt")));
        } finally {
            System.clearProperty("salesforce.password");
        }
    }
}
