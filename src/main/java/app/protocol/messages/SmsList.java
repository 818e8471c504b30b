package app.protocol.messages;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.util.Strings;
import app.util.TemplateParser;
import app.util.TimeUtils;
import net.telrovex.device.DeviceManager2;
import net.telrovex.device.MyDevice;
import net.telrovex.sms.MySMS;

public final class SmsList {

    private List<MySMS> smsList;
    private String key;
    private Context context;
    private boolean latestOnly;

    public SmsList(List<MySMS> smsList, boolean latestOnly, String key, Context context) {
        this.smsList = smsList;
        this.key = key;
        this.context = context;
        this.latestOnly = latestOnly;
    }

    public byte[] buildPacket() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        MyDevice myDevice = DeviceManager2.getInstance().getMyDevice();

        HashMap<String, Object> attributes = new HashMap<String, Object>();
        List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> attributesItem;
        for(int i=0;i<smsList.size();i++) {
            attributesItem = new HashMap<String, Object>();
            attributesItem.put("ID", smsList.get(i).getId());
            attributesItem.put("ADDRESS", smsList.get(i).getAddress());
            attributesItem.put("ADDRESS_4_GROUP", smsList.get(i).getAddress4Group());
            attributesItem.put("CONTACT_NAME", smsList.get(i).getContactName());
            attributesItem.put("SUBJECT", Strings.toStringOr(smsList.get(i).getSubject(), ""));
            attributesItem.put("BODY", smsList.get(i).getBody());
            attributesItem.put("DATE", TimeUtils.formatDate(smsList.get(i).getDate(), "dd/MM/yyyy HH:mm:ss"));
            attributesItem.put("SIM_ID", smsList.get(i).getSimId());
            attributesItem.put("READ", smsList.get(i).getRead());
            attributesItem.put("TYPE", smsList.get(i).getType());
            attributesItem.put("SEEN", smsList.get(i).getSeen());
            attributesItem.put("ATTACHMENT_PART_ID", smsList.get(i).getAttachmentPartId());
            attributesItem.put("ATTACHMENT_TYPE", smsList.get(i).getAttachmentType());
            attributesItem.put("IS_MMS", (smsList.get(i).isMMS() ? "1" : "0"));
            attributesItem.put("ADDRESS_MMS", smsList.get(i).getAddressMMS());
            attributesItem.put("CONTACT_NAME_MMS", smsList.get(i).getContactNameMMS());
            items.add(attributesItem);
        }
        attributes.put("ITEMS",items);
        attributes.put("LATEST_ONLY", (latestOnly ? "1" : "0"));
        attributes.put("TIME", (new Date()).getTime());
        attributes.put("DEVICE_ID", myDevice.getId());
        attributes.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        TemplateParser templateParserHandler = new TemplateParser();
        byte[] messageDataByteArray = 
                templateParserHandler.render("<sms>" +
                                             "<?repeat ITEMS?>" +
                                             "<item>" +
                                             "<id><?ID?></id>" +
                                             "<address><?ADDRESS?></address>" +
                                             "<address4Group><?ADDRESS_4_GROUP?></address4Group>" +
                                             "<contactName><?CONTACT_NAME?></contactName>" +
                                             "<subject><?SUBJECT?></subject>" +
                                             "<body><?BODY?></body>" +
                                             "<date><?DATE?></date>" +
                                             "<simId><?SIM_ID?></simId>" +
                                             "<read><?READ?></read>" +
                                             "<type><?TYPE?></type>" +
                                             "<seen><?SEEN?></seen>" +
                                             "<attachmentPartId><?ATTACHMENT_PART_ID?></attachmentPartId>" +
                                             "<attachmentType><?ATTACHMENT_TYPE?></attachmentType>" +
                                             "<isMMS><?IS_MMS?></isMMS>"+
                                             "<addressMMS><?ADDRESS_MMS?></addressMMS>" +                                             
                                             "<contactNameMMS><?CONTACT_NAME_MMS?></contactNameMMS>" +
                                             "</item>" +
                                             "</repeat>" +
                                             "<latest><?LATEST_ONLY?></latest>" +
                                             "<deviceId><?DEVICE_ID?></deviceId>" +
                                             "<deviceName><?DEVICE_NAME?></deviceName>" +
                                             "<time><?TIME?></time>" +
                                             "</sms>", attributes).getBytes("UTF-8");
        byte[] packetDataGIP224 = MessageCrypto.buildContainer(myDevice.getId(), key, messageDataByteArray, context);
        return packetDataGIP224;
    }
}
