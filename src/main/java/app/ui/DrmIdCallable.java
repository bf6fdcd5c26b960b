/*
 * Queries Widevine through MediaDrm for a security level and a device id. It returns
 * DeviceIdentity.emptyInfo when the scheme is unsupported or any step throws, and caches the
 * result only when the derived id is non-empty.
 */
package app.ui;

import android.media.MediaDrm;
import android.os.Build;

import java.util.UUID;
import java.util.concurrent.Callable;

// Lit l'identifiant Widevine et le niveau de sécurité de l'appareil ;
// un identifiant non vide est mis en cache dans DeviceIdentity.
public final class DrmIdCallable implements Callable
{
    @Override
    public final Object call()
    {
        MediaDrm drm = null;
        try
        {
            UUID uuid = DeviceIdentity.widevineUuid;
            if ( !MediaDrm.isCryptoSchemeSupported(uuid))
                return DeviceIdentity.emptyInfo;
            drm = new MediaDrm(uuid);
            String level = "";
            byte[] id;

            try
            {
                String value = drm.getPropertyString("securityLevel");
                level = (value == null) ? "" : value.trim();
                // The level is trimmed and cut to at most 8 characters; a refused property leaves
                // it "".
                if (level.length() > 8)
                    level = level.substring( 0, 8 );
            }
            catch (Exception ignored)
            {
                // Valeur optionnelle : le fournisseur peut refuser cette propriété.
            }
        
            try
            {
                id = drm.getPropertyByteArray("deviceUniqueId");
            }
            catch (Exception ignored)
            {
                // A refused id is passed on as null to DeviceIdentity.widevineId.
                id = null;
            }
        
            String widevineId = DeviceIdentity.widevineId(id);
            WidevineInfo info = new WidevineInfo(widevineId,level);
            if (!widevineId.isEmpty())
                DeviceIdentity.cachedInfo = info;
        
            return info;
        }
        catch (Exception | LinkageError e)
        {
            // LinkageError is caught along with Exception, so a missing MediaDrm class or method
            // also yields emptyInfo.
            return DeviceIdentity.emptyInfo;
        }
        finally
        {
            // Once a MediaDrm exists, it is released on every path, including the successful
            // return.
            if (drm != null)
            {
                try
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        drm.release();
                    else
                        drm.release();
                } catch (Exception | LinkageError ignored) {}
            }
        }
    }
}
