/*
 * Checks JsonUtils both ways on the data pack types.
 */
package com.solvodex.crm.salesforce.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.solvodex.crm.salesforce.sobjects.DataPackImportRequest;
import com.solvodex.crm.salesforce.sobjects.DataPackRefreshData;
import com.solvodex.crm.salesforce.sobjects.DatapackResponse;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

    @Test
    void dataPackRequestAndResponse() {
        DataPackRefreshData data = new DataPackRefreshData();
        data.setVlocityDataPackId("a0X1");
        DataPackImportRequest request = new DataPackImportRequest();
        request.setProcessType("Import");
        request.setProcessData(data);
        // Each type keeps its own JSON names: processType is lower camel, while VlocityDataPackId
        // is capitalised.
        assertEquals("{\"processType\":\"Import\",\"processData\":{\"VlocityDataPackId\":\"a0X1\"}}",
                JsonUtils.toJson(request));

        // Other is not a field of DatapackResponse and is skipped without error.
        DatapackResponse response = JsonUtils.objectFromJson(
                "{\"VlocityDataPackId\":\"a0X1\",\"Status\":\"Ready\",\"Total\":3,\"Other\":1}", DatapackResponse.class);
        assertTrue(response.isStatusReady());
        assertEquals(3, response.getTotal());
        // Finished is absent from the JSON, so its getter gives null.
        assertNull(response.getFinished());
        // Truncated JSON yields null rather than an exception.
        assertNull(JsonUtils.objectFromJson("{\"Status\":", DatapackResponse.class));
    }
}
