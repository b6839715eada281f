// Stand-in for the app's server, which cannot be had: the methods of the repairmen. Field
// repairmen verify the faults users report, repair and redeploy holders or send them to the
// factory; factory repairmen take them in and send them back. Field repairmen also log the
// maintenance they do on site, with pictures.
package com.dortevex.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Moves the store's fault reports through their states: 1 reported, 2 revoked, 3 verified (no
 * fault), 4 confirmed, 5 repaired on site, 6 on its way to the factory, 7 at the factory, 8 on its
 * way back, 10 deployed again. Maintenance records: {maintainid, sn, mac, maintaineruserid,
 * contactname, faultdesc, maintaindesc, solvestatus and dealprocess (1 solved, 0 not, 2 revoked),
 * cityareacode, cityname, creationtime, maintainpics [{picnum, picurl}]}.
 */
final class FaultHandlers {

    static final String FIELD = "ROLE_FIELDREPAIRMAN";
    static final String FACTORY = "ROLE_FTYREPAIRMAN";

    private final Store mStore;
    private final HttpServer mServer;

    FaultHandlers(Store store, HttpServer server) {
        mStore = store;
        mServer = server;
    }

    void register(Map<String, Handler> handlers) {
        handlers.put("sureOrderFault", request -> move(request, FIELD, 1, "true".equals(request.param("checkstate")) ? 4 : 3,
                "checkdesc"));
        handlers.put("repairOrderFaultXMJ", request -> move(request, FIELD, 4, 5));
        handlers.put("outOrderFaultXMJ", request -> move(request, FIELD, faultStatus(request) == 8 ? 8 : 5, 10));
        handlers.put("returnOrderFault", request -> move(request, FIELD, 5, 6, "tofactoryway", "name", "tofactoryexpressnum"));
        handlers.put("factorySureOrderFault", request -> move(request, FACTORY, 6, 7));
        handlers.put("factoryReturnOrderFault", request -> move(request, FACTORY, 7, 8,
                "tofieldway", "tofieldexpressbrand", "tofieldexpressnum"));
        handlers.put("reportRepairmanFault", this::reportRepairmanFault);
        handlers.put("reportRepairmanPic", this::reportRepairmanPic);
        handlers.put("getRepairmanHistory", this::getRepairmanHistory);
        handlers.put("getRepairmanFaultDetail", this::getRepairmanFaultDetail);
        handlers.put("calanceRepairmanFault", this::calanceRepairmanFault);
    }

    /**
     * Form: faultid, token and the fields named. A repairman of the role moves a fault in the
     * state from to the state to, keeping the fields.
     */
    private JSONObject move(Request request, String role, int from, int to, String... fields) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !hasRole(user, role)) {
            return Handler.refuse(401, "No repairman of this kind");
        }
        JSONObject fault = fault(request.param("faultid"));
        if (fault == null) {
            return Handler.refuse(400, "No such fault");
        }
        if (fault.getInt("status") != from) {
            return Handler.refuse(400, "当前状态不能进行此操作");
        }
        for (String field : fields) {
            fault.put(field, request.param(field));
        }
        fault.put(FIELD.equals(role) ? "fieldrepairmanuserid" : "factoryrepairmanuserid", user.getString("userid"))
                .put("status", to);
        return Handler.ok();
    }

    private int faultStatus(Request request) {
        JSONObject fault = fault(request.param("faultid"));
        return fault == null ? 0 : fault.optInt("status");
    }

    /**
     * Form: mac, faultdesc, maintaindesc, maintaineruserid, solvestatus (1 solved, 0 not),
     * cityareacode, token. A field repairman's maintenance of the holder with the MAC.
     */
    private JSONObject reportRepairmanFault(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !hasRole(user, FIELD) || !user.getString("userid").equals(request.param("maintaineruserid"))) {
            return Handler.refuse(401, "No field repairman");
        }
        JSONObject device = mStore.device(String.valueOf(request.param("mac")).replace(":", ""), true);
        if (device == null) {
            return Handler.refuse(400, "No such device");
        }
        int solved = "1".equals(request.param("solvestatus")) ? 1 : 0;
        JSONObject record = new JSONObject().put("maintainid", String.valueOf(mStore.maintenances.length() + 1))
                .put("sn", device.getString("sn")).put("mac", device.getString("mac"))
                .put("maintaineruserid", user.getString("userid")).put("contactname", user.opt("nickname"))
                .put("faultdesc", request.param("faultdesc")).put("maintaindesc", request.param("maintaindesc"))
                .put("solvestatus", solved).put("dealprocess", solved)
                .put("cityareacode", request.params.getOrDefault("cityareacode", JSONObject.NULL.toString()))
                .put("cityname", "深圳").put("creationtime", System.currentTimeMillis())
                .put("maintainpics", new JSONArray());
        mStore.maintenances.put(record);
        return Handler.ok().put("record", record);
    }

    /** Multipart: token, faultid (the maintenance), num (1-9), file. */
    private JSONObject reportRepairmanPic(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject record = maintenance(request.param("faultid"));
        if (user == null || record == null || !user.getString("userid").equals(record.getString("maintaineruserid"))) {
            return Handler.refuse(400, "No such maintenance");
        }
        int num = Integer.parseInt(request.param("num"));
        if (request.file == null || request.file.length == 0 || num < 1 || num > 9) {
            return Handler.refuse(400, "No picture");
        }
        String name = "maintain" + record.getString("maintainid") + "-" + num + ".png";
        mStore.faultPictures.put(name, request.file);
        record.getJSONArray("maintainpics").put(new JSONObject().put("picnum", num)
                .put("picurl", "http://127.0.0.1:" + mServer.getAddress().getPort() + OrderHandlers.PICTURES + name));
        return Handler.ok();
    }

    /** Form: maintaineruserid, limit, page, token. The repairman's records, newest first, revoked ones left out. */
    private JSONObject getRepairmanHistory(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        if (user == null || !user.getString("userid").equals(request.param("maintaineruserid"))) {
            return Handler.refuse(401, "Please sign in again");
        }
        List<JSONObject> result = new ArrayList<>();
        for (int i = mStore.maintenances.length() - 1; i >= 0; i--) {
            JSONObject record = mStore.maintenances.getJSONObject(i);
            if (record.getString("maintaineruserid").equals(user.getString("userid")) && record.getInt("dealprocess") != 2) {
                result.add(record);
            }
        }
        int page = Integer.parseInt(request.params.getOrDefault("page", "1"));
        int limit = Integer.parseInt(request.params.getOrDefault("limit", "10"));
        JSONArray paged = new JSONArray();
        for (int i = Math.max(0, (page - 1) * limit); i < Math.min(result.size(), page * limit); i++) {
            paged.put(result.get(i));
        }
        return Handler.ok().put("totalCount", result.size()).put("result", paged);
    }

    /** Form: maintainid, token. */
    private JSONObject getRepairmanFaultDetail(Request request) throws JSONException {
        JSONObject record = maintenance(request.param("maintainid"));
        if (mStore.userOf(request.token()) == null || record == null) {
            return Handler.refuse(400, "No such maintenance");
        }
        return Handler.ok().put("record", record);
    }

    /** Form: maintainid, token. The repairman takes back a maintenance that did not solve the fault. */
    private JSONObject calanceRepairmanFault(Request request) throws JSONException {
        JSONObject user = mStore.userOf(request.token());
        JSONObject record = maintenance(request.param("maintainid"));
        if (user == null || record == null || !user.getString("userid").equals(record.getString("maintaineruserid"))) {
            return Handler.refuse(400, "No such maintenance");
        }
        if (record.getInt("dealprocess") != 0) {
            return Handler.refuse(400, "已解决的维修记录不能撤销");
        }
        record.put("dealprocess", 2);
        return Handler.ok();
    }

    static boolean hasRole(JSONObject user, String role) {
        JSONArray roles = user.optJSONArray("roles");
        for (int i = 0; roles != null && i < roles.length(); i++) {
            if (role.equals(roles.optJSONObject(i).optString("name"))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject fault(String faultid) {
        for (int i = 0; faultid != null && i < mStore.orderFaults.length(); i++) {
            if (faultid.equals(mStore.orderFaults.optJSONObject(i).optString("faultid"))) {
                return mStore.orderFaults.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject maintenance(String maintainid) {
        for (int i = 0; maintainid != null && i < mStore.maintenances.length(); i++) {
            if (maintainid.equals(mStore.maintenances.optJSONObject(i).optString("maintainid"))) {
                return mStore.maintenances.optJSONObject(i);
            }
        }
        return null;
    }
}
