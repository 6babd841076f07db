package im.common;

import javax.annotation.Nullable;

/**
 * A Result represents an operation which may succeed or fail.
 * Use ValueResult to return a success result with a value.
 * If the operation fails an errorMessage should be returned with a note on the error that occurred.
 */
public abstract class Result
{
    private static class FailureValueResult<T> extends ValueResult<T>
    {
        private final String _errorMessage;

        public FailureValueResult(String errorMessage)
        {
            _errorMessage = Ensure.notBlank("errorMessage",errorMessage);
        }

        @Override
        public Result and(Result otherResult)
        {
            if (otherResult.failed())
            {
                return Result.failure(_errorMessage + "; " + otherResult.errorMessage());
            }
            return this;
        }


        @Override
        public String errorMessage()
        {
            return _errorMessage;
        }

        @Override
        public boolean failed()
        {
            return true;
        }

        /**
         * Return this as a plain Result.
         */
        @Override
        public Result toResult()
        {
            return this;
        }

        @Override
        public String toString()
        {
            return "Failed: " + _errorMessage;
        }

        @Override
        @Nullable
        public T value()
        {
            throw new ProgramError("The result was a failure and has no value");
        }


        @Override
        public boolean wasSuccessful()
        {
            return false;
        }

    }

    /**
     * A success result contains a value and is successful
     */
    private static class SuccessValueResult<T> extends ValueResult<T>
    {
        @Nullable
        private final T _value;

        public SuccessValueResult(@Nullable T value)
        {
            _value = value;
        }

        @Override
        public Result and(Result otherResult)
        {
            return otherResult.wasSuccessful() ? this : otherResult;
        }


        @Override
        public String errorMessage()
        {
            throw new ProgramError("The result was successful and has no error message");
        }

        @Override
        public boolean failed()
        {
            return false;
        }

        @Override
        public Result toResult()
        {
            return _success;
        }

        @Override
        public String toString()
        {
            if (_value == null)
            {
                return "Success";
            }
            return "Success: " + StringEx.leftElipsis(_value,40);
        }

        @Override
        @Nullable
        public T value()
        {
            return _value;
        }

        @Override
        public boolean wasSuccessful()
        {
            return true;
        }
    }

    private static final Result _success = new SuccessValueResult<>(null);

    /**
     * Create a failure result
     * @param errorMessage the failure message
     */
    public static <T> ValueResult<T> failure(String errorMessage)
    {
        return new FailureValueResult<>(errorMessage);
    }

    /**
     * Return an empty success result (which is fixed and does not change)
     */
    public static Result success()
    {
        return _success;
    }

    /**
     * Return a value result for a successful result
     */
    public static <T> ValueResult<T> success(T value)
    {
        return new SuccessValueResult<>(value);
    }

    /**
     * Create a new result that is the logical AND of this Result and the otherResult.
     * If both Results failed their error messages are combined.
     * If only one Result failed then that failure is returned.
     * If both were successful then this Result is returned.
     */
    public abstract Result and(Result otherResult);

    /**
     * Return the error message if the result was a failure, throw an exception otherwise
     */
    public abstract String errorMessage();

    /**
     * Did the result complete in failure?
     */
    public boolean failed()
    {
        return !wasSuccessful();
    }

    /**
     * Return 'Success' if there is no value, 'Success: ' with the value, or 'Failed: ' with the error message
     */
    @Override
    public abstract String toString();

    /**
     * Did the result complete successfully?
     */
    public abstract boolean wasSuccessful();

    /**
     * If the result was successful use the given value in a success result value
     * @param successValue the value to use with the successful result
     * @return if the result was successful then a success result with the successValue, otherwise a failure result with the errorMessage
     */
    public <T> ValueResult<T> withValue(T successValue)
    {
        if (wasSuccessful())
        {
            return success(successValue);
        }

        return failure(this.errorMessage());
    }
}
