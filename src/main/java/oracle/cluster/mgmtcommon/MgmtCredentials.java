package oracle.cluster.mgmtcommon;

import java.security.SecureRandom;

/**
 * A database user with a newly generated password.
 */
public class MgmtCredentials
{
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final String LETTERS_AND_DIGITS = LETTERS + "0123456789";
    private static final int PASSWORD_LENGTH = 16;
    private static final SecureRandom s_random = new SecureRandom();

    private final String m_userName;
    private final char[] m_pass;

    /**
     * Keeps the user name and generates a random password of letters and digits that starts with
     * a letter, so it is accepted inside the double quotes of the DDL.
     * @param userName the database user name
     */
    public MgmtCredentials(String userName)
    {
        m_userName = userName;
        m_pass = new char[PASSWORD_LENGTH];
        m_pass[0] = LETTERS.charAt(s_random.nextInt(LETTERS.length()));
        for (int i = 1; i < PASSWORD_LENGTH; i++)
        {
            m_pass[i] = LETTERS_AND_DIGITS.charAt(s_random.nextInt(LETTERS_AND_DIGITS.length()));
        }
    }

    public String getUserName()
    {
        return m_userName;
    }

    public char[] getPass()
    {
        return m_pass;
    }
}
