/*
 * Writes two SQL scripts under target: the schema DDL for entities in the ui package, then an init
 * script that inserts 1000 bot users into user_profiles and password_auths. Each bot gets a
 * referrer derived from its id, a random six-character referrer code, and a password hash built in
 * two HMAC-SHA256 steps. The script is assembled in memory, written once as UTF-8, and the command
 * to load it is printed.
 */
package com.dallevex.crypto;

import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.store.model.support.SchemaBuilder;
import com.dallevex.crypto.ui.model.PasswordAuth;
import com.dallevex.crypto.ui.model.UserProfile;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.RandomUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.function.LongFunction;

public class CryptoUISchemaBuilder {

    public static void main(String[] args) throws IOException {
        String basePackage = "com.dallevex.crypto.ui";
        String dbName = "ui";
        File ddlFile = new File("target/ui.sql");
        SchemaBuilder.export(basePackage, dbName, ddlFile, "utf8");

        File initFile = new File("target/init-ui.sql");
        StringBuilder sb = new StringBuilder(4096);
        sb.append("\n\n-- BEGIN init SQL --\n\n");
        sb.append(String.format("USE %s;\n\n", dbName));

        sb.append("\n-- generate login user profiles --\n");
        // Ids that are multiples of ten get referrer 0, meaning none; every other id points to
        // itself rounded down to ten, e.g. 10000 gives 0, while 10007 and 10009 both give 10000.
        LongFunction<Long> getRef = (uid) -> {
            if (uid % 10 == 0) {
                return 0L;
            }
            long mod = uid / 10;
            return (mod * 10);
        };
        int traders = 1000;
        for (int i = 0; i < traders; i++) {
            User trader = new User();
            // Ids run from 10000 to 10999, so the suffix i in each email and name equals the id
            // minus 10000.
            trader.id = 10000 + i;
            trader.referrerId = getRef.apply(trader.id);
            trader.type = UserType.TRADER;
            trader.canWithdraw = true;
            trader.canTrade = true;
            trader.canSignin = true;
            UserProfile up = new UserProfile();
            up.userId = trader.id;
            up.referrerId = trader.referrerId;
            up.email = "bot" + i + "@example.com";
            up.name = "Bot" + i;
            // createdAt and updatedAt share one millisecond here, while the password_auths row
            // takes its own timestamp a moment later.
            up.createdAt = up.updatedAt = System.currentTimeMillis();
            up.referrerCode = RandomUtil.createRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 6);
            sb.append(String.format("INSERT INTO user_profiles (userId, referrerId, referrerCode, organizationId, email, name, createdAt, updatedAt, version, withdrawUntil, lang, mobile, tel) "
                    + " VALUES (%s, %s, '%s', 0, '%s', '%s', %s, %s, 0, 0, 'en', '', '');\n", up.userId,
                    up.referrerId, up.referrerCode, up.email, up.name, up.createdAt, up.updatedAt));
            final String originPasswd = "password";
            // The first hash combines the shared plaintext with the lowercased email, so identical
            // passwords differ per user; the stored value then hashes that result again with a
            // fresh 16-character random string saved alongside it.
            String shaPasswd = HashUtil.hmacSha256(originPasswd, up.email.toLowerCase());
            PasswordAuth pa = new PasswordAuth();
            pa.userId = trader.id;
            pa.createdAt = pa.updatedAt = System.currentTimeMillis();
            pa.random = RandomUtil.createRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 16);
            pa.passwd = HashUtil.hmacSha256(shaPasswd, pa.random);
            sb.append(String.format("INSERT INTO password_auths (userId, random, passwd, createdAt, updatedAt, version) VALUES (%s, '%s', '%s', %s, %s, 0);\n",
                    pa.userId, pa.random, pa.passwd, pa.createdAt, pa.updatedAt));
        }

        sb.append("\n-- END generate SQL --\n");
        String sql = sb.toString();
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(
                        new FileOutputStream(initFile), "UTF-8"))) {
            writer.write(sql);
        }
        System.out.println("Run:\n\nmysql -u root --password=password < " + initFile.getAbsolutePath() + "\n");
    }

}
