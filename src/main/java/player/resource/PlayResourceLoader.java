/*
 * Loads a playable resource for the player. fetchPlayResource or refreshPlayResource asks the
 * resource service for a PlayResource and stores it with its follow token. loadPlaylistItems then
 * reads that resource's playlist, records every definition with its URL, and emits one item to
 * play. getStartPosition picks where playback begins, and downloadSubtitle parses the first
 * subtitle of a resource and saves it under a per-resource download folder. The fields hold the
 * state these calls share, so fetch must emit before loadPlaylistItems or refreshPlayResource is
 * used.
 */
package player.resource;

import android.content.Context;
import android.text.TextUtils;

import com.weldemex.cloud.core.biz.CommonService;
import com.weldemex.cloud.core.biz.CommonServiceImpl;
import com.weldemex.cloud.core.biz.M3U8FileService;
import com.weldemex.cloud.core.biz.M3U8FileServiceImpl;
import com.weldemex.cloud.core.biz.ResourceService;
import com.weldemex.cloud.core.biz.ResourceServiceImpl;
import com.weldemex.cloud.core.entity.M3U8Item;
import com.weldemex.cloud.core.entity.PlayResource;
import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.core.utils.FileIOUtils;
import com.weldemex.cloud.core.utils.FileUtils;
import com.weldemex.cloud.core.utils.Utils;
import com.weldemex.cloud.core.utils.WebvttParser;
import com.weldemex.cloud.player.entity.PlayerParam;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.schedulers.Schedulers;

public class PlayResourceLoader implements PlayResourceProvider {
    // Extracts the resource number from the playlist URL
    public static final Pattern RES_NO_PATTERN = Pattern.compile("resNo=([^>]+)&token=", Pattern.DOTALL);
    public Context context;
    public PlayerParam playerParam;
    public List<ResourceDefinition> definitions;
    public Map<ResourceDefinition, String> definitionUrls = new HashMap<>();
    public PlayResource playResource;
    public ResourceService resourceService;
    public CommonService commonService;
    public M3U8FileService downloadService;
    public String followToken;

    public PlayResourceLoader(Context context, PlayerParam playerParam) {
        this.context = context;
        this.playerParam = playerParam;
        this.definitions = new ArrayList<>();
        commonService = new CommonServiceImpl();
        resourceService = new ResourceServiceImpl();
        downloadService = new M3U8FileServiceImpl();
        // Runs last, so resourceService already exists when the debug host is applied.
        applyDebugHost();
    }

    // Picks the item of the preferred definition, otherwise the first one
    private Observable<M3U8Item> selectPlaylistItem(List<M3U8Item> allItems) {
        // Items that share a level overwrite earlier URLs in definitionUrls. Both are refilled on
        // every load, so a refresh lists each definition once.
        definitionUrls.clear();
        definitions.clear();
        for (M3U8Item item : allItems) {
            definitionUrls.put(item.getLevel(), item.getUrl());
        }
        for (M3U8Item item : allItems) {
            definitions.add(item.getLevel());
        }
        // Levels are compared by identity. With no preferred definition, or no item at that level,
        // the first item of the list is chosen.
        ResourceDefinition definition = playerParam.getDefinition();
        if (definition != null) {
            for (int i = 0; i < allItems.size(); i++) {
                if (allItems.get(i).getLevel() == definition) {
                    return Observable.just(allItems.get(i));
                }
            }
        }
        return Observable.just(allItems.get(0));
    }

    private void setResourceAndToken(PlayResource playResource) {
        this.playResource = playResource;
        // The follow token from each response is the token that the next refreshPlayResource
        // sends.
        followToken = playResource.getArgs().getFollowToken();
    }

    @Override
    public Observable<PlayResource> fetchPlayResource() {
        return resourceService
                .getPlayResource(playerParam.getResNo(), playerParam.getToken(), playerParam.getSSL(),
                        playerParam.getUserId(), playerParam.getUserName())
                .doOnNext(this::setResourceAndToken);
    }

    @Override
    public Observable<PlayResource> refreshPlayResource() {
        // Unlike fetchPlayResource it sends followToken instead of the caller's token, so an
        // earlier fetch or refresh must have emitted.
        return resourceService
                .getPlayResource(playerParam.getResNo(), followToken, playerParam.getSSL(), playerParam.getUserId(),
                        playerParam.getUserName())
                .doOnNext(this::setResourceAndToken);
    }

    @Override
    public Observable<M3U8Item> loadPlaylistItems() {
        // Reads the playlist of the stored playResource, which is null until a fetch or refresh
        // has emitted.
        return resourceService.getPlaylist(playResource.getArgs().getPlaylist(), true)
                .flatMap(this::selectPlaylistItem);
    }

    @Override
    public int getStartPosition() {
        // An initial position of 0 or more wins, e.g. 30 gives 30. A negative one falls back to
        // the saved position for resNo when remembering is on, and otherwise to 0.
        int startPos = 0;
        if (playerParam.getInitPos() >= 0) {
            startPos = playerParam.getInitPos();
        } else if (playerParam.isRememberLastPos()) {
            startPos = resourceService.getPosition(context, playerParam.getResNo());
        }
        return startPos;
    }

    public final void applyDebugHost() {
        if (!TextUtils.isEmpty(playerParam.getDebugHost())) {
            resourceService.setHost(playerParam.getDebugHost());
        }
    }

    public final Observable<String> downloadSubtitle(PlayResource playResource) {
        // These checks run when the method is called, not on subscription, so their runtime
        // exceptions reach the caller directly.
        Matcher m3u8Matcher = RES_NO_PATTERN.matcher(playResource.getArgs().getPlaylist());
        String resourceNo = null;
        if (m3u8Matcher.find()) {
            resourceNo = m3u8Matcher.group(1);
        }
        if (TextUtils.isEmpty(resourceNo)) {
            throw new RuntimeException("can not find resource no in Playlist");
        }
        String m3u8Directory = Utils.getDownloadDirectory(1).getAbsolutePath();
        //create path
        final String downloadDir = m3u8Directory + "/" + resourceNo;
        //create subtitle path
        File subtitleDir = new File(downloadDir + "/" + "subtitles");
        // Canonical-path check, so a resource number such as ../other that resolves outside the
        // download directory is refused.
        if (!isWithinDirectory(new File(m3u8Directory), subtitleDir)) {
            throw new RuntimeException("invalid resource no in Playlist");
        }
        if (!FileUtils.createOrExistsDir(subtitleDir)) {
            throw new RuntimeException("can not create subtitle directory!");
        }

        // Only the first subtitle entry is used, and its name must also resolve inside the
        // subtitles folder.
        final File subtitleFile = new File(subtitleDir.getAbsoluteFile().toString()
                + "/"
                + playResource.getArgs().getSubtitles().get(0).getName());
        if (!isWithinDirectory(subtitleDir, subtitleFile)) {
            throw new RuntimeException("invalid subtitle name");
        }
        FileUtils.createOrExistsFile(subtitleFile);

        return commonService.getUrl(playResource.getArgs().getSubtitles().get(0).getUrl())
                .observeOn(Schedulers.newThread()).flatMap(subtitleContent -> {
            ByteArrayInputStream stream = new ByteArrayInputStream(subtitleContent.getBytes());
            WebvttParser parser = new WebvttParser();
            FileIOUtils.writeFileFromString(subtitleFile,
                    parser.parse(stream, playResource.getArgs().getHeadLength() * 1000));
            return Observable.just(subtitleFile.getAbsolutePath());
        });
    }

    /**
     * The separator appended to the base stops a sibling such as /d/123 from matching base /d/12.
     * A path equal to the base itself is also refused, and any IOException counts as outside.
     */
    private static boolean isWithinDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

}
