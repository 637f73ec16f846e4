/*
 * Maps one pool sandbox both to a database row and to the org's SandboxInfo JSON. One status
 * column carries two vocabularies in turn: copy statuses such as Pending, Processing and
 * Completed, then the build statuses of SandboxBuild. The named queries read a sandbox's place in
 * the pool from that one value. Null fields are left out of the JSON, so a create sends only what
 * the caller set. Unknown fields are skipped, so a full SandboxInfo read back from the org still
 * maps.
 */
package com.solvodex.crm.salesforce.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * A sandbox of the pool. Its id is the org's SandboxInfo Id; the JSON names are those of the
 * org's SandboxInfo, and the local status and OAuth client fields are not sent to the org.
 */
@Entity
@NamedQueries({
    // Null is tested apart because a null status makes 'not in' unknown rather than true, so a
    // sandbox with no status yet would be left out. Processing, for example, counts as incomplete,
    // while Completed and the three build statuses do not.
    @NamedQuery(name = "findInCompleteInstances",
            query = "select s from Sandbox s where s.status is null or s.status not in ('"
                    + Sandbox.STATUS_COMPLETED + "', '" + SandboxBuild.STATUS_BUILD_IN_PROGRESS + "', '"
                    + SandboxBuild.STATUS_BUILD_SUCCESS + "', '" + SandboxBuild.STATUS_BUILD_FAILURE + "')"),
    @NamedQuery(name = "findAvailableInstances",
            query = "select s from Sandbox s where s.status = '" + Sandbox.STATUS_COMPLETED + "'"),
    @NamedQuery(name = "findByName", query = "select s from Sandbox s where s.name = :name"),
    @NamedQuery(name = "findByStatusAndDeployEndDate",
            query = "select s from Sandbox s where s.status = :status and "
                    + "(select max(b.deployEndTime) from SandboxBuild b where b.sandbox = s) < :deployEndTime")
})
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Sandbox {

    /**
     * Copy statuses reported by the org's SandboxProcess.
     */
    public static final String STATUS_PENDING = "Pending";
    // These constants are joined into the query strings above, so changing a value changes the
    // queries, and a value must stay free of quote marks.
    public static final String STATUS_COMPLETED = "Completed";

    @Id
    @JsonProperty("Id")
    private String id;
    @JsonProperty("SandboxName")
    private String name;
    @JsonProperty("LicenseType")
    private String licenseType;
    @JsonProperty("AutoActivate")
    private Boolean autoActivate;
    @JsonProperty("Description")
    private String description;
    @JsonIgnore
    private String status;
    @JsonIgnore
    private String clientId;
    @JsonIgnore
    private String clientSecret;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public Boolean getAutoActivate() {
        return autoActivate;
    }

    public void setAutoActivate(Boolean autoActivate) {
        this.autoActivate = autoActivate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
