/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.type;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The channel-group types of the OH-INF/thing/*.xml files on the class path: each
 * {@code <channel-group-type id="...">} of a {@code <thing-descriptions bindingId="...">} with its
 * {@code <channels><channel id="..." typeId="..."/></channels>}.
 */
@NonNullByDefault
public class ChannelGroupTypeRegistry {

    private final Map<ChannelGroupTypeUID, ChannelGroupType> types = new ConcurrentHashMap<>();

    /**
     * Builds its whole table once, here, from every OH-INF/thing XML file on the class path, and
     * turns any read or parse failure into an IllegalStateException; openHAB's registry reads no
     * files and instead asks the channel-group type providers registered with it.
     */
    public ChannelGroupTypeRegistry() {
        try {
            for (URL folder : Collections.list(getClass().getClassLoader().getResources("OH-INF/thing"))) {
                File[] files = new File(folder.toURI()).listFiles((dir, name) -> name.endsWith(".xml"));
                for (File file : files == null ? new File[0] : files) {
                    read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
                }
            }
        } catch (IOException | URISyntaxException | ParserConfigurationException | SAXException e) {
            throw new IllegalStateException("Cannot read the thing descriptions: " + e.getMessage(), e);
        }
    }

    private void read(Document document) {
        String bindingId = document.getDocumentElement().getAttribute("bindingId");
        NodeList groupTypes = document.getElementsByTagName("channel-group-type");
        for (int i = 0; i < groupTypes.getLength(); i++) {
            Element groupType = (Element) groupTypes.item(i);
            List<ChannelDefinition> definitions = new ArrayList<>();
            NodeList channels = groupType.getElementsByTagName("channel");
            for (int c = 0; c < channels.getLength(); c++) {
                Element channel = (Element) channels.item(c);
                definitions.add(new ChannelDefinitionBuilder(channel.getAttribute("id"),
                        new ChannelTypeUID(bindingId, channel.getAttribute("typeId"))).build());
            }
            ChannelGroupTypeUID uid = new ChannelGroupTypeUID(bindingId, groupType.getAttribute("id"));
            types.put(uid, new ChannelGroupType(uid, definitions));
        }
    }

    public @Nullable ChannelGroupType getChannelGroupType(ChannelGroupTypeUID channelGroupTypeUID) {
        return types.get(channelGroupTypeUID);
    }
}
