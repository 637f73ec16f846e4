/*
 * Command-line entry point that loads Beans.xml and logs in twice, once with a client id and
 * secret and once without, logging whether each login returned a token. It then dispatches on
 * args[0] to one CIManagerInterface operation, using the second login's result, and each operation
 * reads its further arguments from args[1] onward. When the operation sets a result and the
 * workspace system property is present, the result is written to a UTF-8 file named after the
 * operation in that directory.
 */
package com.solvodex.crm.salesforce.service;

import com.solvodex.crm.salesforce.domain.Sandbox;
import com.solvodex.crm.salesforce.sobjects.SandboxProcess;
import com.solvodex.crm.salesforce.sobjects.UserLoginResult;

import java.io.PrintWriter;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class CIManagerInvoker {

    private static Logger logger = LogManager.getLogger(CIManagerInvoker.class);
    /**
     * Operation codes are matched exactly and case-sensitively against args[0]; an unmatched code
     * runs only the logins and writes no file.
     */
    private static String SANDBOX_CREATE = "SBCREATE";
    private static String SANDBOX_REFRESH_BY_NAME = "SBREFRESHBYNAME";
    private static String SANDBOX_CHECKSTATUS = "SBSTATUS";
    private static String SANDBOX_UPDATESTATUS = "SBUPDATESTATUS";
    private static String SANDBOX_BUILD = "SBBUILD";
    private static String SANDBOX_BUILD_STATUS = "SBBUILDSTATUS";
    private static String SANDBOX_UPDATE_CLIENT_INFO = "SBUPDATECLIENTINFO";
    private static String SANDBOX_DELETE = "DELETE";
    /**
     * License type given to SBCREATE when no third argument is passed.
     */
    private static String DEVELOPER_LICENSE = "DEVELOPER";
    /**
     * Start of the SBBUILD result, followed by the chosen sandbox name in lower case, or left
     * alone when no sandbox was free.
     */
    private static String SANDBOX_NAME_PREFIX = "sandbox_name=";
    private static String SANDBOX_REFRESH = "SBREFRESH";

    public static void main(String[] args) {

        ApplicationContext context = new ClassPathXmlApplicationContext("Beans.xml");

        LoginManager loginManager = (LoginManager) context.getBean("loginManager");

        // args[0] is read before the try, so a run with no arguments fails here without the
        // logging in the catch.
        String operation = args[0];
        String result = null;
        CIManagerInterface ciManager = (CIManagerInterface) context.getBean("ciManager");

        try{

            UserLoginResult userLoginResult = loginManager.login(loginManager.getUserLoginInfo(), false);
            logger.info("Test with client_id/client_Secret:");
            logger.info("Access Token received:"+ (userLoginResult.getAccessToken() != null));
            logger.info("Instance Url is:"+ userLoginResult.getInstanceUrl());

            // The first login's result is only logged and then replaced; every operation below
            // uses this second login.
            userLoginResult = loginManager.login(loginManager.getUserLoginInfoNoSecret(), false);
            logger.info("Test with NO client_id/client_Secret:");
            logger.info("Access Token received:"+ (userLoginResult.getAccessToken() != null));
            logger.info("Instance Url is:"+ userLoginResult.getInstanceUrl());

            if(SANDBOX_CREATE.equals(operation)){
                String sandboxName = args[1];
                String licenseType = null;

                if(args.length > 2){
                    licenseType = args[2];
                }

                Sandbox sandbox = new Sandbox();
                sandbox.setName(sandboxName);
                if(licenseType == null){
                    sandbox.setLicenseType(DEVELOPER_LICENSE);
                } else {
                    sandbox.setLicenseType(licenseType);
                }
                sandbox.setAutoActivate(true);
                sandbox.setDescription(sandboxName+" created  " + new Date().toString());

                // create returns the stored sandbox id, which becomes the written result.
                result = ciManager.create(userLoginResult, sandbox);

            } else if(SANDBOX_CHECKSTATUS.equals(operation)){
                String sandboxName = args[1];
                // findByName throws for an unknown name, which ends the run through the catch; the
                // same holds in the branches below that look up by name.
                Sandbox sandbox = ciManager.findByName(sandboxName);
                SandboxProcess sandboxProcess = ciManager.getStatus(userLoginResult, sandbox.getId());
                result = sandboxProcess.getStatus();

            } else if(SANDBOX_REFRESH_BY_NAME.equals(operation)){
                String sandboxName = args[1];
                Sandbox sandbox = ciManager.findByName(sandboxName);
                 ciManager.refreshJob(userLoginResult, sandbox.getId());

            } else if(SANDBOX_DELETE.equals(operation)){
                String sandboxName = args[1];
                Sandbox sandbox = ciManager.findByName(sandboxName);
                // delete also returns false after a failure it logged itself, so the written
                // "false" does not tell a remote refusal from an error.
                boolean isSuccess = ciManager.delete(userLoginResult, sandbox.getId());
                if(isSuccess){
                    result = Boolean.TRUE.toString();
                } else {
                    result = Boolean.FALSE.toString();
                }
            } else if(SANDBOX_UPDATESTATUS.equals(operation)){
                ciManager.updatePendingSandBoxStatus(userLoginResult);
            } else if(SANDBOX_BUILD.equals(operation)){
                // args[1], the branch name, is required here because reading a missing argument
                // throws.
                Sandbox availableSandBox =  ciManager.startBuildUsingAvailableSandBox(args[1]);
                if(availableSandBox != null){
                    // For example, a sandbox named DevBox01 gives sandbox_name=devbox01.
                    result = SANDBOX_NAME_PREFIX + availableSandBox.getName().toLowerCase();
                } else {
                    result = SANDBOX_NAME_PREFIX;
                }
            } else if(SANDBOX_BUILD_STATUS.equals(operation)) {
                String sandboxName = args[1];
                String buildStatus = args[2];
                // updateBuildStatus logs an unknown name instead of throwing, and this branch
                // leaves result null, so no file is written.
                ciManager.updateBuildStatus(sandboxName, buildStatus);
            } else if(SANDBOX_REFRESH.equals(operation)){
                // Delays are whole hours parsed from args[1] and args[2], 0 when missing; a
                // non-number ends the run through the outer catch.
                int successDelay = 0;
                int failureDelay = 0;
                if(args.length > 1){
                    successDelay = Integer.parseInt(args[1]);
                }

                if(args.length > 2){
                    failureDelay = Integer.parseInt(args[2]);
                }
                // Success-state sandboxes are refreshed before failed ones, each with its own
                // delay; for example, SBREFRESH 24 48 refreshes successes older than 24 hours and
                // failures older than 48.
                ciManager.refreshSuccessJobs(userLoginResult, successDelay);
                ciManager.refreshFailedJobs(userLoginResult, failureDelay);

            } else if(SANDBOX_UPDATE_CLIENT_INFO.equals(operation)){
                String sandboxName = args[1];
                String clientId = args[2];
                // The secret comes from the command line and is stored by updateClientInfo; no
                // result is written for this operation.
                String clientSecret = args[3];

                ciManager.updateClientInfo(sandboxName, clientId, clientSecret);
            }

        } catch (Exception ex) {
            // Rethrown so that the run ends with a non-zero exit status.
            logger.error("Exception: "+ ex.getMessage(), ex);
            throw ex;
        }

        // workspace comes from -Dworkspace; for example, SBBUILD with workspace ws writes
        // ws/sandbox_SBBUILD.txt.
        String workspace = System.getProperty("workspace");
        if(workspace != null && result != null){
            try{
                PrintWriter writer = new PrintWriter(workspace + "/sandbox_" + operation + ".txt", "UTF-8");
                writer.write(result);
                writer.close();
            }
            catch (Exception ex) {
                // A failure to open or write the file is only logged and does not change how the
                // run ends.
                logger.error("------Error writing result to file in workspace dir--------" + workspace , ex);
            }
        }
   }

}
