package dorveZo.GooglePlayIAPv3.util;

/**
 * Stand-in for the Play billing helper: the outcome of a billing call, response 0 being success.
 */
public class IabResult
{
    private final int response;
    private final String message;

    public IabResult(int response, String message)
    {
        this.response = response;
        this.message = message;
    }

    public int getResponse()
    {
        return response;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isFailure()
    {
        return response != 0;
    }

    @Override
    public String toString()
    {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
