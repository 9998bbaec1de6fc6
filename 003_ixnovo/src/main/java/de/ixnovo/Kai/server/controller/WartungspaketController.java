/*
 * REST endpoints to list, delete, download and upload Wartungspaket files for a mandant. Delete
 * and download receive the package as a string, and the injected StringToWartungspaketConverter
 * turns it into a Wartungspaket without a service lookup. Upload resolves the booking area from
 * bid and then the mandant by the booking area's mandant code, and hands the file stream to the
 * service. Download builds its headers from the converted object and streams the content later,
 * while the response is written.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.converter.StringToWartungspaketConverter;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping("${api.base.path}/wartungspakete")
public class WartungspaketController extends AbstractKaiControllerImpl {
    @Autowired
    private ServiceProvider serviceProvider;
    @Autowired
    private StringToWartungspaketConverter converter;

    @GetMapping("/getAllWartungspakete")
    public List<Wartungspaket> getAllWartungspakete(@AuthenticationPrincipal User user, Long mid) throws ServiceException {
        Mandant mandant = serviceProvider.getMandantenService().getMandantById(user, mid);
        return serviceProvider.getWartungspaketService().getAllWartungspakete(user, mandant);
    }

    @DeleteMapping("/deleteWartungspaket")
    public void deleteWartungspaket(@AuthenticationPrincipal User user, String wartungspaket) throws ServiceException {
        // The converted object goes straight to the service; it is not reloaded first.
        serviceProvider.getWartungspaketService().deleteWartungspaket(user, converter.convert(wartungspaket));
    }

    @GetMapping("/downloadWartungspaket")
    public ResponseEntity<StreamingResponseBody> downloadWartungspaket(@AuthenticationPrincipal User user, String wartungspaket) throws ServiceException {
        Wartungspaket wp = converter.convert(wartungspaket);
        // Filename and size come from the converted object, so getFilesize must be non-null.
        // Content-Length must also equal the bytes that streamWartungspaket writes.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header("Content-Disposition", "attachment; filename=" + wp.getFilename())
                .header("Content-Length", wp.getFilesize().toString())
                .body((StreamingResponseBody) out -> {
                    try {
                        serviceProvider.getWartungspaketService().streamWartungspaket(user, wp, out);
                    } catch (Exception e) {
                        throw new RuntimeException(B2Protocol.getInstance().error(e));
                    }
                });
    }

    @PostMapping("/uploadWartungspaket")
    public Wartungspaket uploadWartungspaket(@AuthenticationPrincipal User user, @RequestPart("bid") String bid, @RequestPart("file") MultipartFile file) throws NumberFormatException, ServiceException, IOException {
        // bid arrives as a multipart text part, so it is parsed here; a non-numeric value throws
        // the declared NumberFormatException.
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, Long.valueOf(bid));
        Mandant mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
        // try-with-resources closes the upload stream once the service returns, so the service
        // must read it fully within the call.
        try (InputStream is = file.getInputStream()) {
            return serviceProvider.getWartungspaketService().uploadWartungspaket(user, mandant, file.getOriginalFilename(), is);
        }
    }
}
