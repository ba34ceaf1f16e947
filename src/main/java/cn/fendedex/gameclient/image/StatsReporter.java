package cn.fendedex.gameclient.image;

public interface StatsReporter
{
    public void recordTimer(String type,int adspotId,long time);
    public void recordTimerRange(String type,int adspotId,long timeBegin,long timeEnd);
    public void recordText(String type,int adspotId,String text);
    public void recordCount(String type,int adspotId);
    public void recordEvent(String type,int adspotId);
    public void recordHit(String type,int adspotId);
    public void recordView(String type,int adspotId);
    public void recordAction(String type,int adspotId);
}
