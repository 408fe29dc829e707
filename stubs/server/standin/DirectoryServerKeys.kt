// Stand-in directory servers' private keys: the halves of the key pairs generated for them whose
// public halves ship in src/main/assets; read from stubs/server/keys (relative to the project dir).
package standin

import com.talrono.judo3ds2.security.DirectoryServer
import java.io.File
import java.security.KeyFactory
import java.security.interfaces.ECPrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

internal fun directoryServerPrivateKey(ds: DirectoryServer): ECPrivateKey {
    val pkcs8 = Base64.getMimeDecoder().decode(File("stubs/server/keys/${ds.fileName}.pk8.b64").readText().trim())
    return KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(pkcs8)) as ECPrivateKey
}
