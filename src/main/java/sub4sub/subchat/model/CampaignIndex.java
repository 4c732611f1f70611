/*
 * Pairs a campaign key with its type so CampaignAdapter can pick the database branch and the
 * detail screen; the no-arg constructor lets Firebase deserialize it.
 */
package sub4sub.subchat.model;

/**
 * One entry of a user's campaign list: the campaign's key ("language/pushKey") and its type
 * (DatabaseHelper.subCampaignType, viewCampaignType or likeCampaignType).
 */
public class CampaignIndex {
    public String key;
    public int type;

    public CampaignIndex(String key, int type) {
        this.key = key;
        this.type = type;
    }

    public CampaignIndex() {
    }

    public String getKey() {
        return key;
    }

    public int getType() {
        return type;
    }
}
