/*
 * Loads its whole state from the JSON resource in the constructor, then waits for comeInRange,
 * which must run before any connection: it sets the device and the flag that onNewGattConnection
 * checks, and it posts an advertisement that reposts itself until goOutOfRange clears that flag.
 * On each connection the app's callback is wrapped, so every acknowledged write reaches receive;
 * receive buffers the chunks until they parse as one JSON object, and answer then picks a reply
 * from the C, CA, V and ID fields. The level set by login is shared by visible, write and
 * statusJson, and it is reset to zero on each new connection. notifyInPackets posts each packet on
 * its own and records replyGeneration at that moment, so packets still queued are dropped after a
 * "#" chunk, a lost link or disconnection.
 */
package it.galsanor.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in gateway: a plain stand-in for the refrigeration gateway, a device that is not rebuilt
 * here. It advertises over Robolectric's Bluetooth shadows, offers the MLDP service, gathers the
 * 20-character chunks written to its data characteristic into JSCommand JSON, and answers in
 * notifications of at most 20 bytes, each reply computed from its own state: passwords per level,
 * status, clock, service tree, alarms, HACCP descriptors and records by day. Its initial state is
 * gateway.json beside it. Everything it sends goes through the main looper after the write that
 * caused it, as a real link answers after its acknowledgement.
 */
public class Gateway {

    public static final UUID MLDP_SERVICE = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    public static final UUID MLDP_DATA = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    public static final UUID MLDP_CONTROL = UUID.fromString("00035b03-58e6-07dd-021a-08123a0003ff");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] DONE = "{\"R\":\"DONE\"}".getBytes(StandardCharsets.US_ASCII);
    private static final int PACKET = 20;
    private static final long ADVERTISING_INTERVAL = 500;

    private final Handler air = new Handler(Looper.getMainLooper());
    private final JsonObject status;
    private final JsonObject service;
    private final JsonArray descriptors;
    private final JsonObject passwords;
    private final List<Record> records = new ArrayList<>();
    private final String address;
    private String name;
    private long clockOffset;
    private int level;

    private boolean inRange;
    private boolean controllerLinkUp = true;
    private boolean offersMldp = true;

    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic dataCharacteristic;
    private final StringBuilder command = new StringBuilder();
    /** Bumped by "#" and by a lost link: notifications of an older reply are not sent. */
    private int replyGeneration;

    private static class Record {
        final Calendar time;
        final Map<Integer, Integer> values;

        Record(Calendar time, Map<Integer, Integer> values) {
            this.time = time;
            this.values = values;
        }
    }

    public Gateway() {
        JsonObject state = JsonParser.parseReader(new InputStreamReader(
                Gateway.class.getResourceAsStream("gateway.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        name = state.get("name").getAsString();
        address = state.get("address").getAsString();
        passwords = state.getAsJsonObject("passwords");
        status = state.getAsJsonObject("status");
        service = state.getAsJsonObject("service");
        descriptors = state.getAsJsonArray("descriptors");
        clockOffset = state.get("clockOffsetMinutes").getAsLong() * 60000;
        for (JsonElement r : state.getAsJsonArray("records")) {
            JsonObject record = r.getAsJsonObject();
            Calendar time = Calendar.getInstance();
            time.add(Calendar.DATE, record.get("day").getAsInt());
            String[] hhmm = record.get("time").getAsString().split(":");
            time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm[0]));
            time.set(Calendar.MINUTE, Integer.parseInt(hhmm[1]));
            Map<Integer, Integer> values = new TreeMap<>();
            for (Map.Entry<String, JsonElement> v : record.getAsJsonObject("values").entrySet()) {
                values.put(Integer.valueOf(v.getKey()), v.getValue().getAsInt());
            }
            records.add(new Record(time, values));
        }
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public JsonObject getStatus() {
        return status;
    }

    /** The value the gateway holds for a service entry. */
    public int getValue(int id) {
        return find(service, id).get("V").getAsInt();
    }

    /** A new reading or setting on the controller side. */
    public void setValue(int id, int value) {
        find(service, id).addProperty("V", value);
    }

    public int getRecordCount() {
        return records.size();
    }

    public boolean isLinked() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** Whether the gateway's own link to the refrigeration controller is up. */
    public void setControllerLinkUp(boolean up) {
        controllerLinkUp = up;
    }

    /** A gateway without the MLDP service: another kind of BLE device. */
    public void setOffersMldp(boolean offers) {
        offersMldp = offers;
    }

    /**
     * Starts advertising to every scan running on the phone's adapter, and accepts connections.
     */
    public void comeInRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        inRange = true;
        air.post(new Runnable() {
            @Override
            public void run() {
                if (!inRange) {
                    return;
                }
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    callback.onLeScan(device, -60, advertisement());
                }
                air.postDelayed(this, ADVERTISING_INTERVAL);
            }
        });
    }

    /** Leaves radio range: advertising stops and an open link drops. */
    public void goOutOfRange() {
        inRange = false;
        if (isLinked()) {
            replyGeneration++;
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    private byte[] advertisement() {
        byte[] localName = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[localName.length + 2];
        record[0] = (byte) (localName.length + 1);
        record[1] = 0x09;
        System.arraycopy(localName, 0, record, 2, localName.length);
        return record;
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        if (!inRange) {
            return;
        }
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        appCallback = shadow.getGattCallback();
        BluetoothGattService mldp = new BluetoothGattService(offersMldp ? MLDP_SERVICE : UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dataCharacteristic = new BluetoothGattCharacteristic(MLDP_DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        dataCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        mldp.addCharacteristic(dataCharacteristic);
        mldp.addCharacteristic(new BluetoothGattCharacteristic(MLDP_CONTROL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(mldp);
        shadow.allowCharacteristicNotification(dataCharacteristic);
        // Robolectric reports a write inside the write call; the air delivers the acknowledgement
        // later, and only then does the gateway act on the chunk.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                final String chunk = new String(c.getValue(), StandardCharsets.UTF_8);
                air.post(() -> {
                    appCallback.onCharacteristicWrite(g, c, status);
                    receive(chunk);
                });
            }
        });
        level = 0;
        command.setLength(0);
        air.post(() -> shadow.notifyConnection(address));
    }

    private void receive(String chunk) {
        if (chunk.startsWith("#")) {
            command.setLength(0);
            replyGeneration++;
            return;
        }
        command.append(chunk);
        JsonObject cmd;
        try {
            cmd = JsonParser.parseString(command.toString()).getAsJsonObject();
        } catch (Exception partial) {
            return;
        }
        command.setLength(0);
        answer(cmd);
    }

    private void answer(JsonObject cmd) {
        int c = integer(cmd, "C");
        Integer ca = cmd.has("CA") ? integer(cmd, "CA") : null;
        Integer v = cmd.has("V") ? integer(cmd, "V") : null;
        if (c == 1 && cmd.has("PW")) {
            login(cmd.get("PW").getAsString());
        } else if (c == 0 && ca != null && ca == 0 && v != null && v == 255) {
            send(root(single(firstChild(false))));
        } else if (c == 0 && ca != null && ca == 1 && cmd.has("ID")) {
            JsonObject entry = find(service, integer(cmd, "ID"));
            send(entry == null ? result("ERROR") : root(single(visible(entry, true))));
        } else if (c == 0 && ca != null && ca == 1 && v != null && v == 14) {
            send(root(visible(categoryWithValue(14), true).getAsJsonArray("O")));
        } else if (c == 0 && ca != null && ca == 1 && v != null && v == 255) {
            send(root(single(firstChild(true))));
        } else if (c == 0 && ca != null && ca == 3) {
            send("{\"DT\":\"" + new SimpleDateFormat("yyyyMMddHHmmss").format(clock().getTime()) + weekday(clock()) + "\"}");
        } else if (c == 0 && ca != null && ca == 9) {
            send(statusJson().toString());
        } else if (c == 0 && ca != null && ca == 7) {
            JsonObject reply = statusJson();
            reply.add("O", descriptors.deepCopy());
            send(reply.toString());
        } else if (c == 0 && ca != null && ca == 2) {
            sendBinary(dayRecords(cmd.get("DT").getAsString()));
        } else if (c == 1 && ca != null && ca == 3) {
            setClock(cmd.get("DT").getAsString());
        } else if (c == 1 && ca != null && ca == 10) {
            name = cmd.get("ND").getAsString();
            shadowOf(device).setName(name);
            send(result("DONE"));
        } else if (c == 1 && ca != null && ca == 11) {
            status.addProperty("RSTA", v);
            send(result("DONE"));
        } else if (c == 1 && ca != null && ca == 12) {
            sample();
            send(result("DONE"));
        } else if (c == 1 && ca != null && ca == 4) {
            records.clear();
            send(result("DONE"));
        } else if (c == 1 && cmd.has("ID") && v != null) {
            send(result(write(integer(cmd, "ID"), v) ? "DONE" : "ERROR"));
        } else {
            send(result("UNKNOW"));
        }
    }

    private void login(String password) {
        if (!controllerLinkUp) {
            send(result("ERR LINK"));
        } else if (passwords.has(password)) {
            level = passwords.get(password).getAsInt();
            send(statusJson().toString());
        } else {
            send(result("PSW ERR"));
        }
    }

    private JsonObject statusJson() {
        JsonObject reply = status.deepCopy();
        reply.addProperty("PWL", level);
        return reply;
    }

    private static String result(String r) {
        return "{\"R\":\"" + r + "\"}";
    }

    private static int integer(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    /** The entry that every reply about the service tree is wrapped in. */
    private static String root(JsonArray children) {
        JsonObject root = new JsonObject();
        root.addProperty("ID", 0);
        root.addProperty("T", 1);
        root.add("O", children);
        return root.toString();
    }

    private static JsonArray single(JsonObject child) {
        JsonArray list = new JsonArray();
        list.add(child);
        return list;
    }

    /** The service's first level, with the categories whole or without their entries. */
    private JsonObject firstChild(boolean whole) {
        JsonObject first = visible(service, whole);
        if (!whole) {
            JsonArray categories = new JsonArray();
            for (JsonElement category : service.getAsJsonArray("O")) {
                categories.add(visible(category.getAsJsonObject(), false));
            }
            first.add("O", categories);
        }
        return first;
    }

    private JsonObject categoryWithValue(int value) {
        for (JsonElement category : service.getAsJsonArray("O")) {
            if (category.getAsJsonObject().has("V") && integer(category.getAsJsonObject(), "V") == value) {
                return category.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject find(JsonObject entry, int id) {
        if (entry.has("ID") && integer(entry, "ID") == id) {
            return entry;
        }
        if (entry.has("O")) {
            for (JsonElement child : entry.getAsJsonArray("O")) {
                JsonObject found = find(child.getAsJsonObject(), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * An entry as the current password level sees it: readable, writable from its level "L" up,
     * with the current and the needed level in its visibility bits.
     */
    private JsonObject visible(JsonObject entry, boolean withChildren) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> field : entry.entrySet()) {
            if (!field.getKey().equals("O") && !field.getKey().equals("L")) {
                copy.add(field.getKey(), field.getValue().deepCopy());
            }
        }
        int needed = entry.has("L") ? integer(entry, "L") : 0;
        boolean writable = needed > 0 && level >= needed;
        copy.addProperty("A", 1 | (writable ? 2 : 0) | (level << 2) | (needed << 5));
        if (withChildren && entry.has("O")) {
            JsonArray children = new JsonArray();
            for (JsonElement child : entry.getAsJsonArray("O")) {
                children.add(visible(child.getAsJsonObject(), true));
            }
            copy.add("O", children);
        }
        return copy;
    }

    private boolean write(int id, int value) {
        JsonObject entry = find(service, id);
        if (entry == null || !entry.has("L") || level < integer(entry, "L")
                || value < integer(entry, "MI") || value > integer(entry, "MX")) {
            return false;
        }
        entry.addProperty("V", value);
        return true;
    }

    private Calendar clock() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return now;
    }

    /** Monday is 1 and Sunday is 7. */
    private static int weekday(Calendar time) {
        int day = time.get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SUNDAY ? 7 : day - 1;
    }

    private void setClock(String dateTime) {
        try {
            Date set = new SimpleDateFormat("yyyyMMddHHmmss").parse(dateTime.substring(0, 14));
            clockOffset = set.getTime() - System.currentTimeMillis();
            status.addProperty("ERTC", 0);
            send(result("DONE"));
        } catch (ParseException | StringIndexOutOfBoundsException e) {
            send(result("ERROR"));
        }
    }

    /** One record now: every value descriptor, and the alarms and events that are on. */
    private void sample() {
        Map<Integer, Integer> values = new TreeMap<>();
        for (JsonElement d : descriptors) {
            JsonObject descriptor = d.getAsJsonObject();
            int value = getValue(integer(descriptor, "ID"));
            if (integer(descriptor, "TR") == 0 || value != 0) {
                values.put(integer(descriptor, "D"), value);
            }
        }
        records.add(new Record(clock(), values));
    }

    /**
     * The day's records in HaccpManager.parseHaccpFileByte's layout: packed time and date, the
     * little-endian size of the pairs, then 2-byte key and value pairs.
     */
    private byte[] dayRecords(String day) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        List<Record> ofDay = new ArrayList<>();
        for (Record r : records) {
            if (format.format(r.time.getTime()).equals(day)) {
                ofDay.add(r);
            }
        }
        ofDay.sort((a, b) -> a.time.compareTo(b.time));
        for (Record r : ofDay) {
            short16(out, r.time.get(Calendar.MINUTE) | r.time.get(Calendar.HOUR_OF_DAY) << 6);
            short16(out, r.time.get(Calendar.DAY_OF_MONTH) | (r.time.get(Calendar.MONTH) + 1) << 5 | (r.time.get(Calendar.YEAR) % 100) << 9);
            short16(out, r.values.size() * 4);
            for (Map.Entry<Integer, Integer> v : r.values.entrySet()) {
                short16(out, v.getKey());
                short16(out, v.getValue());
            }
        }
        return out.toByteArray();
    }

    private static void short16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private void send(String json) {
        notifyInPackets(json.getBytes(StandardCharsets.UTF_8));
    }

    /** Binary replies end with the DONE marker whole in their last notification. */
    private void sendBinary(byte[] payload) {
        notifyInPackets(payload);
        notifyInPackets(DONE);
    }

    private void notifyInPackets(byte[] bytes) {
        final int generation = replyGeneration;
        for (int start = 0; start < bytes.length; start += PACKET) {
            final byte[] packet = Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + PACKET));
            air.post(() -> {
                if (generation == replyGeneration && isLinked()) {
                    dataCharacteristic.setValue(packet);
                    appCallback.onCharacteristicChanged(gatt, dataCharacteristic);
                }
            });
        }
    }
}
