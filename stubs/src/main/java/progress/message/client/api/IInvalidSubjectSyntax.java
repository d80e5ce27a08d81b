// Stand-in for the broker client's progress.message.client.api.IInvalidSubjectSyntax: marks the error
// raised when a topic name (subject) is not well formed.
package progress.message.client.api;

public interface IInvalidSubjectSyntax
{
}
