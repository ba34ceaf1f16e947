package cn.fendedex.gameclient.image;

public interface StatsReporter
{
    public void recordTimer(String type,int adspotId,long time);
    public void recordTimerRange(String type,int adspotId,long timeBegin,long timeEnd);
    public void recordText(String type,int adspotId,String text);
    public void recordCountA(String type,int adspotId);
    public void recordCountB(String type,int adspotId);
    public void recordCountC(String type,int adspotId);
    public void recordCountD(String type,int adspotId);
    public void recordCountE(String type,int adspotId);
}
