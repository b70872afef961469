package com.zalvovan.tasmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvovan.tas.expansion.TasExpansion;
import com.zalvovan.tas.expansion.TasExpansionHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Stand-in for the TAS manager app (package com.zalvovan.tasmanager, an instrumentation target; not
 * to be had): its receiver answers GET_TAS_CONTENT with RESOLVE_TAS_CONTENT, the request's data
 * and, as EXTRA_STREAM, a jar of the expansion's classes. As a separate app it runs on a thread of
 * its own: the host registers it with a handler on its own looper.
 */
public class TasManager extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.zalvovan.tas.action.GET_TAS_CONTENT".equals(intent.getAction())) {
            return;
        }
        try {
            context.sendBroadcast(new Intent("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT", intent.getData())
                    .putExtra(Intent.EXTRA_STREAM, expansionJar()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] expansionJar() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            for (Class<?> part : new Class<?>[] {TasExpansion.class, TasExpansionHelper.class}) {
                String name = part.getName().replace('.', '/') + ".class";
                jar.putNextEntry(new ZipEntry(name));
                try (InputStream in = part.getClassLoader().getResourceAsStream(name)) {
                    in.transferTo(jar);
                }
            }
        }
        return bytes.toByteArray();
    }
}
