/*
 * Records one build on a sandbox: the branch, the CI status, and the deploy start and end times.
 * The end time is what Sandbox's refresh cutoff query compares.
 */
package com.solvodex.crm.salesforce.domain;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * One build run on a sandbox. Its status words are those a CI server reports, so they pass
 * straight through SBBUILDSTATUS; the builds of a sandbox go with it when it is deleted.
 */
@Entity
@NamedQuery(name = "findLastBuild", query = "select b from SandboxBuild b where b.sandbox = :sb order by b.id desc")
public class SandboxBuild {

    public static final String STATUS_BUILD_IN_PROGRESS = "IN_PROGRESS";
    public static final String STATUS_BUILD_SUCCESS = "SUCCESS";
    public static final String STATUS_BUILD_FAILURE = "FAILURE";

    /**
     * findLastBuild takes the highest id as the newest build, so it relies on ids growing with
     * each insert rather than on the deploy times.
     */
    @Id
    @GeneratedValue
    private Long id;
    /**
     * The cascade is set on the foreign key in the schema, so deleting a sandbox row removes its
     * build rows in the database without loading them.
     */
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Sandbox sandbox;
    private String branchName;
    private String status;
    @Temporal(TemporalType.TIMESTAMP)
    private Date deployStartTime;
    @Temporal(TemporalType.TIMESTAMP)
    private Date deployEndTime;

    /**
     * There is no getter for the sandbox or the id; builds are reached through their sandbox by
     * the named query.
     */
    public void setSandbox(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getDeployStartTime() {
        return deployStartTime;
    }

    public void setDeployStartTime(Date deployStartTime) {
        this.deployStartTime = deployStartTime;
    }

    public Date getDeployEndTime() {
        return deployEndTime;
    }

    public void setDeployEndTime(Date deployEndTime) {
        this.deployEndTime = deployEndTime;
    }
}
