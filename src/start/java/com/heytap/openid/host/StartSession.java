package com.heytap.openid.host;

import android.content.pm.PackageManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * One session of the start, inside Robolectric. Commands, separated by " ; ", run in order:
 *   client PKG          install PKG (next uid from 10100) with a certificate of its own, unless it is installed; later
 *                       calls come from it
 *   id TYPE [SIG [PKG]] bind IdentifyService and call getOpenId(PKG or client, SIG or the client's signature, TYPE)
 *   std METHOD [K=V..]  StdProvider.call; without K=V the client's package and signature go under the keys METHOD reads
 */
@RunWith(RobolectricTestRunner.class)
public class StartSession {
    static final String ARGS = "start.args";

    String client;
    String signature;
    int uid;
    private int lastUid = 10099;

    /** More commands, each area's own: run answers null for a command that is not its own. */
    interface Commands {
        String run(String command, List<String> params) throws Exception;
    }

    private final List<Commands> more = Arrays.asList(new DevServerCommands(this), new OaidCommands(this), new KmsCommands(this), new TrackingCommands(this),
            new PackageCommands());

    @Test
    public void run() throws Exception {
        client("com.example.client");
        for (String line : System.getProperty(ARGS, "").split(";")) {
            List<String> words = Arrays.asList(line.trim().split("\\s+"));
            if (words.get(0).isEmpty()) {
                continue;
            }
            System.out.println("> " + String.join(" ", words));
            System.out.println(run(words.get(0), words.subList(1, words.size())));
        }
    }

    private String run(String command, List<String> params) throws Exception {
        switch (command) {
            case "client":
                return client(params.get(0));
            case "id":
                Host.callAs(uid);
                return Host.openId(params.size() > 2 ? params.get(2) : client, params.size() > 1 ? params.get(1) : signature, params.get(0));
            case "std":
                Bundle extras = extras(params);
                if (params.size() == 1) {
                    boolean duid = "getDUID".equals(params.get(0));
                    extras.putString(duid ? "pkgName" : "packageName", client);
                    extras.putString("signature", signature);
                }
                Host.callAs(uid);
                return show(Host.call(Host.STD_AUTHORITY, params.get(0), extras));
            default:
                for (Commands commands : more) {
                    String reply = commands.run(command, params);
                    if (reply != null) {
                        return reply;
                    }
                }
                return "unknown command " + command;
        }
    }

    String client(String pkg) throws Exception {
        client = pkg;
        try {
            uid = Host.app().getPackageManager().getPackageUid(pkg, 0);
            signature = Host.signature(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            uid = ++lastUid;
            signature = Host.install(pkg, uid);
            Host.allowIds(pkg);
        }
        return pkg + " uid " + uid + " signature " + signature;
    }

    /** The extras of METHOD K=V ..: K=V puts a string, K:int=V an int, K:bool=V a boolean. */
    static Bundle extras(List<String> params) {
        Bundle bundle = new Bundle();
        for (String param : params.subList(1, params.size())) {
            String key = param.substring(0, param.indexOf('='));
            String value = param.substring(param.indexOf('=') + 1);
            if (key.endsWith(":int")) {
                bundle.putInt(key.substring(0, key.length() - 4), Integer.parseInt(value));
            } else if (key.endsWith(":bool")) {
                bundle.putBoolean(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
            } else {
                bundle.putString(key, value);
            }
        }
        return bundle;
    }

    static String show(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder("{");
        for (String key : new TreeSet<>(bundle.keySet())) {
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }
}
