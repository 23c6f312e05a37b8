package eventserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Serves the image files of a folder: GET /images/name.png.
 */
public class ImageHandler extends Handler {

    private final Path folder;

    public ImageHandler(EventData data, Path folder) {
        super(data);
        this.folder = folder;
    }

    @Override
    protected Response handle(String path, Map<String, String> parameters) throws IOException {
        Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1));
        if (!Files.isRegularFile(file)) {
            return Response.json(404, "{\"error\":\"not found\"}");
        }
        return new Response(200, "image/png", Files.readAllBytes(file));
    }
}
